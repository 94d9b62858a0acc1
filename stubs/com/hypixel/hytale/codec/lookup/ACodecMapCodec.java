// Part of the stand-in for the game server API: picks the registered codec of an object by its "Type" key.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;

import org.bson.BsonDocument;
import org.bson.BsonValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ACodecMapCodec<K, T, C extends Codec<? extends T>> implements Codec<T> {
    private final String typeKey;
    private final Codec<K> keyCodec;
    private final Map<K, Entry<T>> entries = new LinkedHashMap<>();

    private record Entry<T>(Class<? extends T> type, Codec<? extends T> codec) {
    }

    protected ACodecMapCodec(String typeKey, Codec<K> keyCodec) {
        this.typeKey = typeKey;
        this.keyCodec = keyCodec;
    }

    /** Registers (or replaces) the class and codec for {@code id}. */
    public synchronized void register(K id, Class<? extends T> type, Codec<? extends T> codec) {
        entries.put(id, new Entry<>(type, codec));
    }

    public synchronized Class<? extends T> getClassFor(K id) {
        Entry<T> entry = entries.get(id);
        return entry == null ? null : entry.type();
    }

    public synchronized K getIdFor(Class<?> type) {
        for (Map.Entry<K, Entry<T>> entry : entries.entrySet()) {
            if (entry.getValue().type() == type) return entry.getKey();
        }
        return null;
    }

    public synchronized Codec<? extends T> getCodecFor(K id) {
        Entry<T> entry = entries.get(id);
        return entry == null ? null : entry.codec();
    }

    public synchronized Collection<K> getRegisteredIds() {
        return List.copyOf(entries.keySet());
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isDocument()) throw new CodecException("Expected an object with \"" + typeKey + "\", got " + value);
        BsonValue idValue = value.asDocument().get(typeKey);
        K id = idValue == null ? null : keyCodec.decode(idValue, extraInfo);
        Codec<? extends T> codec = id == null ? null : getCodecFor(id);
        if (codec == null) throw new CodecException("Unknown " + typeKey + " " + id);
        return codec.decode(value, extraInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        K id = getIdFor(value.getClass());
        Codec<T> codec = id == null ? null : (Codec<T>) getCodecFor(id);
        if (codec == null) throw new CodecException("No codec registered for " + value.getClass().getName());
        BsonValue encoded = codec.encode(value, extraInfo);
        if (encoded.isDocument()) {
            BsonDocument document = encoded.asDocument();
            document.put(typeKey, keyCodec.encode(id, extraInfo));
        }
        return encoded;
    }
}
