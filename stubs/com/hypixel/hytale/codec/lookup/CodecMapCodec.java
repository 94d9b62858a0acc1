// Part of the stand-in for the game server API: a codec map keyed by a string type id.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;

public class CodecMapCodec<T> extends ACodecMapCodec<String, T, Codec<? extends T>> {
    public CodecMapCodec() {
        this("Type");
    }

    public CodecMapCodec(String typeKey) {
        super(typeKey, Codec.STRING);
    }
}
