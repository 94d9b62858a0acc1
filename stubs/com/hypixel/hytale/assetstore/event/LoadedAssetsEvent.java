// Part of the stand-in for the game server API: dispatched, keyed by the asset class, after a store has loaded.
package com.hypixel.hytale.assetstore.event;

import com.hypixel.hytale.event.IEvent;

import java.util.Map;

public class LoadedAssetsEvent implements IEvent<Class<?>> {
    private final Class<?> assetClass;
    private final Map<?, ?> loadedAssets;

    public LoadedAssetsEvent(Class<?> assetClass, Map<?, ?> loadedAssets) {
        this.assetClass = assetClass;
        this.loadedAssets = loadedAssets;
    }

    public Class<?> getAssetClass() { return assetClass; }
    public Map<?, ?> getLoadedAssets() { return loadedAssets; }
}
