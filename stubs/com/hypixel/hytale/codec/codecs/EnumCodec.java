// Part of the stand-in for the game server API: an enum constant by its name.
package com.hypixel.hytale.codec.codecs;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;

import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

public class EnumCodec<E extends Enum<E>> implements Codec<E> {
    private final Class<E> enumClass;

    public EnumCodec(Class<E> enumClass) { this.enumClass = enumClass; }

    @Override
    public E decode(BsonValue value, ExtraInfo extraInfo) {
        return value == null || value.isNull() ? null : Enum.valueOf(enumClass, value.asString().getValue());
    }

    @Override
    public BsonValue encode(E value, ExtraInfo extraInfo) {
        return value == null ? BsonNull.VALUE : new BsonString(value.name());
    }
}
