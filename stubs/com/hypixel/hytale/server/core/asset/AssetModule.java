// Part of the stand-in for the game server API: the asset packs, and loading them into every registered store.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetLoadResult;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AssetModule {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final AssetModule INSTANCE = new AssetModule();
    private final List<AssetPack> packs = new ArrayList<>();

    private AssetModule() {
    }

    public static AssetModule get() { return INSTANCE; }

    public List<AssetPack> getAssetPacks() { return List.copyOf(packs); }

    /** Adds the pack in folder {@code root} (with its manifest.json, when it has one). */
    public AssetPack addPack(Path root) throws IOException {
        Path manifest = root.resolve("manifest.json");
        AssetPack pack = new AssetPack(root, Files.isRegularFile(manifest) ? PluginManifest.read(manifest) : null);
        packs.add(pack);
        return pack;
    }

    /** Loads each store, in load order, from Server/<store path>/ of every pack, then dispatches LoadedAssetsEvent for it. */
    public void loadAllAssets() {
        for (AssetStore<?, ?, ?> store : AssetRegistry.getStoresInLoadOrder()) {
            Map<Object, Object> loaded = new LinkedHashMap<>();
            for (AssetPack pack : packs) {
                Path folder = pack.getRoot().resolve("Server").resolve(store.getPath());
                if (!Files.isDirectory(folder)) continue;
                try {
                    AssetLoadResult<?, ?> result = store.loadAssetsFromDirectory(pack.getName(), folder);
                    loaded.putAll(result.loaded());
                } catch (IOException e) {
                    LOGGER.atWarning().log("Could not read %s: %s", folder, e.getMessage());
                }
            }
            HytaleServer.get().getEventBus().dispatch(new LoadedAssetsEvent(store.getAssetClass(), loaded), store.getAssetClass());
        }
    }
}
