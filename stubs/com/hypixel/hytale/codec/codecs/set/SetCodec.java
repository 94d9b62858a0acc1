// Part of the stand-in for the game server API: a JSON/BSON array read as a set.
package com.hypixel.hytale.codec.codecs.set;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;

import org.bson.BsonArray;
import org.bson.BsonValue;

import java.util.Set;
import java.util.function.Supplier;

public class SetCodec<E, S extends Set<E>> implements Codec<S> {
    private final Codec<E> elementCodec;
    private final Supplier<S> setFactory;

    public SetCodec(Codec<E> elementCodec, Supplier<S> setFactory, boolean unmodifiable) {
        this.elementCodec = elementCodec;
        this.setFactory = setFactory;
    }

    @Override
    public S decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isArray()) throw new CodecException("Expected an array, got " + value);
        S set = setFactory.get();
        for (BsonValue element : value.asArray()) set.add(elementCodec.decode(element, extraInfo));
        return set;
    }

    @Override
    public BsonValue encode(S value, ExtraInfo extraInfo) {
        BsonArray array = new BsonArray();
        for (E element : value) array.add(elementCodec.encode(element, extraInfo));
        return array;
    }
}
