// Part of the stand-in for the game server API: a JSON/BSON array of values of one codec.
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;

import org.bson.BsonArray;
import org.bson.BsonValue;

import java.util.List;
import java.util.function.IntFunction;

public class ArrayCodec<T> implements Codec<T[]> {
    private final Codec<T> elementCodec;
    private final IntFunction<T[]> arrayFactory;

    public ArrayCodec(Codec<T> elementCodec, IntFunction<T[]> arrayFactory) {
        this.elementCodec = elementCodec;
        this.arrayFactory = arrayFactory;
    }

    @Override
    public T[] decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isArray()) throw new CodecException("Expected an array, got " + value);
        List<BsonValue> values = value.asArray().getValues();
        T[] out = arrayFactory.apply(values.size());
        for (int i = 0; i < out.length; i++) out[i] = elementCodec.decode(values.get(i), extraInfo);
        return out;
    }

    @Override
    public BsonValue encode(T[] value, ExtraInfo extraInfo) {
        BsonArray array = new BsonArray();
        for (T element : value) array.add(elementCodec.encode(element, extraInfo));
        return array;
    }
}
