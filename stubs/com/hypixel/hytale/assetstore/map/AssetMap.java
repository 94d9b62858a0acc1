// Part of the stand-in for the game server API: the loaded assets of one type, by key.
package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AssetMap<K, T> {
    protected final Map<K, T> assets = new LinkedHashMap<>();
    private final Map<Integer, Set<K>> keysByTag = new HashMap<>();

    public T getAsset(K key) {
        return key == null ? null : assets.get(key);
    }

    public Map<K, T> getAssetMap() {
        return Collections.unmodifiableMap(assets);
    }

    /** Adds or replaces an asset; the tags in {@code data} index it for {@link #getKeysForTag}. */
    public void putAsset(K key, T asset, AssetExtraInfo.Data data) {
        assets.put(key, asset);
        if (data == null) return;
        data.getRawTags().forEach((tag, values) -> {
            keysByTag.computeIfAbsent(AssetRegistry.getOrCreateTagIndex(tag), i -> new LinkedHashSet<>()).add(key);
            for (String value : values) {
                keysByTag.computeIfAbsent(AssetRegistry.getOrCreateTagIndex(tag + "=" + value), i -> new LinkedHashSet<>()).add(key);
            }
        });
    }

    public Set<K> getKeysForTag(int tagIndex) {
        return keysByTag.getOrDefault(tagIndex, Set.of());
    }
}
