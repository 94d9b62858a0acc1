// Part of the stand-in for the game server API: a JSON/BSON object read as a map from its keys to values of one codec.
package com.hypixel.hytale.codec.codecs.map;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;

import org.bson.BsonDocument;
import org.bson.BsonValue;

import java.util.Map;
import java.util.function.Supplier;

public class MapCodec<V, M extends Map<String, V>> implements Codec<M> {
    private final Codec<V> valueCodec;
    private final Supplier<M> mapFactory;

    public MapCodec(Codec<V> valueCodec, Supplier<M> mapFactory) {
        this(valueCodec, mapFactory, true);
    }

    public MapCodec(Codec<V> valueCodec, Supplier<M> mapFactory, boolean unmodifiable) {
        this.valueCodec = valueCodec;
        this.mapFactory = mapFactory;
    }

    @Override
    public M decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isDocument()) throw new CodecException("Expected an object, got " + value);
        M map = mapFactory.get();
        for (Map.Entry<String, BsonValue> entry : value.asDocument().entrySet()) {
            map.put(entry.getKey(), valueCodec.decode(entry.getValue(), extraInfo));
        }
        return map;
    }

    @Override
    public BsonValue encode(M value, ExtraInfo extraInfo) {
        BsonDocument document = new BsonDocument();
        value.forEach((key, element) -> document.put(key, valueCodec.encode(element, extraInfo)));
        return document;
    }
}
