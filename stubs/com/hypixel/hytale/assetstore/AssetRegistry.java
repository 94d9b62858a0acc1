// Part of the stand-in for the game server API: every registered asset store, by asset class, and the tag index.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.map.AssetMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AssetRegistry {
    private static final Map<Class<?>, AssetStore<?, ?, ?>> STORES = new LinkedHashMap<>();
    private static final Map<String, Integer> TAGS = new LinkedHashMap<>();

    private AssetRegistry() {
    }

    public static synchronized void register(AssetStore<?, ?, ?> store) {
        STORES.put(store.getAssetClass(), store);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <K, T, M extends AssetMap<K, T>> AssetStore<K, T, M> getAssetStore(Class<T> assetClass) {
        return (AssetStore<K, T, M>) STORES.get(assetClass);
    }

    /** The stores, each after the stores it loads after, else in registration order. */
    public static synchronized List<AssetStore<?, ?, ?>> getStoresInLoadOrder() {
        List<AssetStore<?, ?, ?>> pending = new ArrayList<>(STORES.values());
        List<AssetStore<?, ?, ?>> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            AssetStore<?, ?, ?> next = pending.stream()
                    .filter(store -> store.getLoadsAfter().stream().noneMatch(after -> pending.stream().anyMatch(p -> p.getAssetClass() == after)))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    public static synchronized int getOrCreateTagIndex(String tag) {
        return TAGS.computeIfAbsent(tag, t -> TAGS.size());
    }
}
