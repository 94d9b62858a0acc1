// Part of the stand-in for the game server API: a codec bound to a key of a document.
package com.hypixel.hytale.codec;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean optional;

    public KeyedCodec(String key, Codec<T> codec) {
        this(key, codec, false);
    }

    public KeyedCodec(String key, Codec<T> codec, boolean optional) {
        this.key = key;
        this.codec = codec;
        this.optional = optional;
    }

    public String getKey() { return key; }
    public Codec<T> getChildCodec() { return codec; }
    public boolean isOptional() { return optional; }
}
