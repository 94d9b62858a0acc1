// Part of the stand-in for the game server API: a plugin's way to register asset stores.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class AssetRegistry {
    public AssetRegistry register(HytaleAssetStore<?, ?, ?> store) {
        com.hypixel.hytale.assetstore.AssetRegistry.register(store);
        return this;
    }
}
