// Part of the stand-in for the game server API: passes a key only when the store holds an asset under it.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.validation.Validator;

import java.util.function.Supplier;

public class AssetKeyValidator<K> implements Validator<K> {
    private final Supplier<? extends AssetStore<K, ?, ?>> store;

    public AssetKeyValidator(Supplier<? extends AssetStore<K, ?, ?>> store) {
        this.store = store;
    }

    @Override
    public String validate(K key) {
        if (key == null) return null;
        return store.get().getAssetMap().getAsset(key) != null ? null : "names no asset: " + key;
    }
}
