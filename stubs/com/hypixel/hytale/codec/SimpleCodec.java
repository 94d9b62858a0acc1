// Part of the stand-in for the game server API: a codec for one plain BSON value; null stays null.
package com.hypixel.hytale.codec;

import org.bson.BsonNull;
import org.bson.BsonValue;

import java.util.function.Function;

final class SimpleCodec<T> implements Codec<T> {
    private final Function<BsonValue, T> decoder;
    private final Function<T, BsonValue> encoder;

    SimpleCodec(Function<BsonValue, T> decoder, Function<T, BsonValue> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        try {
            return decoder.apply(value);
        } catch (RuntimeException e) {
            throw new CodecException("Unexpected value " + value + ": " + e.getMessage());
        }
    }

    @Override
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        return value == null ? BsonNull.VALUE : encoder.apply(value);
    }
}
