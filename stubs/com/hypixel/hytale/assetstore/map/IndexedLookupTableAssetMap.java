// Part of the stand-in for the game server API: an asset map that also numbers its assets in load order.
package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.AssetExtraInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexedLookupTableAssetMap<K, T> extends AssetMap<K, T> {
    private final Map<K, Integer> indexes = new HashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    @Override
    public void putAsset(K key, T asset, AssetExtraInfo.Data data) {
        super.putAsset(key, asset, data);
        Integer index = indexes.get(key);
        if (index == null) {
            indexes.put(key, byIndex.size());
            byIndex.add(asset);
        } else {
            byIndex.set(index, asset);
        }
    }

    /** The asset's index, or Integer.MIN_VALUE when no asset has that key. */
    public int getIndex(K key) {
        Integer index = key == null ? null : indexes.get(key);
        return index == null ? Integer.MIN_VALUE : index;
    }

    public T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }
}
