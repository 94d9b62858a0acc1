// Part of the stand-in for the game server API: turns BSON values (and JSON text) into objects and back.
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.UuidRepresentation;

import java.io.IOException;
import java.util.UUID;

/**
 * Most constants pair a BSON reader with a writer; UUID_BINARY reads a UUID string or standard
 * binary but writes binary, and decodeJson reads one BSON value, then decodes it.
 */
public interface Codec<T> {
    T decode(BsonValue value, ExtraInfo extraInfo);

    BsonValue encode(T value, ExtraInfo extraInfo);

    default T decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        return decode(reader.readBsonValue(), extraInfo);
    }

    default Schema toSchema(SchemaContext context) {
        return new Schema();
    }

    Codec<String> STRING = new SimpleCodec<>(v -> v.asString().getValue(), BsonString::new);
    Codec<Integer> INTEGER = new SimpleCodec<>(v -> v.asNumber().intValue(), BsonInt32::new);
    Codec<Long> LONG = new SimpleCodec<>(v -> v.asNumber().longValue(), BsonInt64::new);
    Codec<Double> DOUBLE = new SimpleCodec<>(v -> v.asNumber().doubleValue(), BsonDouble::new);
    Codec<Float> FLOAT = new SimpleCodec<>(v -> (float) v.asNumber().doubleValue(), f -> new BsonDouble(f));
    Codec<Boolean> BOOLEAN = new SimpleCodec<>(v -> v.asBoolean().getValue(), BsonBoolean::valueOf);
    /** A document kept as it is (the host decodes it later with the codec its keys name). */
    Codec<BsonDocument> BSON_DOCUMENT = new SimpleCodec<>(BsonValue::asDocument, d -> d);
    Codec<String[]> STRING_ARRAY = new ArrayCodec<>(STRING, String[]::new);
    Codec<UUID> UUID_BINARY = new SimpleCodec<>(
            v -> v.isString() ? UUID.fromString(v.asString().getValue()) : v.asBinary().asUuid(UuidRepresentation.STANDARD),
            u -> new BsonBinary(u, UuidRepresentation.STANDARD));
}
