// Part of the stand-in for the game server API: a kind of damage (Entity/Damage/<Id>.json).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class DamageCause implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, DamageCause>> {
    public static final AssetBuilderCodec<String, DamageCause> CODEC = AssetBuilderCodec.builder(DamageCause.class, DamageCause::new,
            Codec.STRING, (c, id) -> c.id = id, c -> c.id, (c, d) -> c.data = d, c -> c.data).build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(DamageCause.class, new IndexedLookupTableAssetMap<String, DamageCause>())
                .setPath("Entity/Damage").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;

    public static IndexedLookupTableAssetMap<String, DamageCause> getAssetMap() {
        return AssetRegistry.<String, DamageCause, IndexedLookupTableAssetMap<String, DamageCause>>getAssetStore(DamageCause.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }

    @Override
    public String toString() { return id; }
}
