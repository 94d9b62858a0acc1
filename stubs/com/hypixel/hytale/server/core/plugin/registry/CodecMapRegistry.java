// Part of the stand-in for the game server API: a plugin's way to add types to a codec map.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.lookup.ACodecMapCodec;

public class CodecMapRegistry {
    public static class Assets<T, C extends Codec<? extends T>> {
        private final ACodecMapCodec<String, T, C> codec;

        public Assets(ACodecMapCodec<String, T, C> codec) {
            this.codec = codec;
        }

        /** Registers {@code type} under {@code id}, replacing what stood there. */
        public Assets<T, C> register(String id, Class<? extends T> type, Codec<? extends T> typeCodec) {
            codec.register(id, type, typeCodec);
            return this;
        }
    }
}
