package com.evvoria.dungeonframework.features.spawning;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;

/**
 * JSON asset keyed by a string id, with no fields of its own beyond the id and its extra info data.
 * The asset store is looked up lazily from the {@link AssetRegistry}.
 */
public class DungeonFrameworkIntangibleBeaconAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkIntangibleBeaconAsset>> {

    /**
     * The codec reads the asset key as a string into id and stores the extra info data alongside
     * it.
     */
    public static final AssetBuilderCodec<String, DungeonFrameworkIntangibleBeaconAsset> CODEC = AssetBuilderCodec.builder(
            DungeonFrameworkIntangibleBeaconAsset.class,
            DungeonFrameworkIntangibleBeaconAsset::new,
            Codec.STRING,
            (t, k) -> t.id = k,
            t -> t.id,
        (asset, data) -> asset.data = data,
         asset -> asset.data
    ).build();

    /**
     * Cached after the first non-null lookup; access is not synchronized.
     */
    private static AssetStore<String, DungeonFrameworkIntangibleBeaconAsset, DefaultAssetMap<String, DungeonFrameworkIntangibleBeaconAsset>> ASSET_STORE;

    private AssetExtraInfo.Data data;
    private String id;

    @Override
    public String getId() {
        return this.id;
    }

    public static AssetStore<String, DungeonFrameworkIntangibleBeaconAsset, DefaultAssetMap<String, DungeonFrameworkIntangibleBeaconAsset>> getAssetStore() {
        // If the registry has no store yet, this returns null and the lookup is retried on the
        // next call.
        if (ASSET_STORE == null) {
            ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkIntangibleBeaconAsset.class);
        }

        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, DungeonFrameworkIntangibleBeaconAsset> getAssetMap() {
        return getAssetStore().getAssetMap();
    }
}
