// Part of the stand-in for the game server API: a field naming an asset by key, or holding one inline.
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;

import org.bson.BsonString;
import org.bson.BsonValue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ContainedAssetCodec<K, T> implements Codec<K> {
    private static final AtomicInteger INLINE_COUNT = new AtomicInteger();
    private final Class<T> assetClass;
    private final AssetBuilderCodec<K, T> codec;

    public ContainedAssetCodec(Class<T> assetClass, AssetBuilderCodec<K, T> codec) {
        this.assetClass = assetClass;
        this.codec = codec;
    }

    /** A key as it stands; an inline asset is stored under a new key, which is returned. */
    @Override
    public K decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isDocument()) return codec.getKeyCodec().decode(value, extraInfo);
        K key = codec.getKeyCodec().decode(new BsonString("*" + assetClass.getSimpleName() + "_" + INLINE_COUNT.incrementAndGet()), extraInfo);
        AssetExtraInfo.Data data = new AssetExtraInfo.Data(assetClass, key, Map.of());
        T asset = codec.decodeAsset(key, value.asDocument(), data);
        AssetStore<K, T, ?> store = AssetRegistry.getAssetStore(assetClass);
        if (store != null) store.getAssetMap().putAsset(key, asset, data);
        return key;
    }

    @Override
    public BsonValue encode(K value, ExtraInfo extraInfo) {
        return codec.getKeyCodec().encode(value, extraInfo);
    }
}
