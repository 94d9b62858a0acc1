// Part of the stand-in for the game server API: a document that a codec cannot decode.
package com.hypixel.hytale.codec;

public class CodecException extends RuntimeException {
    public CodecException(String message) {
        super(message);
    }
}
