// Part of the stand-in for the game server API: an effect an entity can have (Entity/Effects/<Id>.json).
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class EntityEffect implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, EntityEffect>> {
    public static final AssetBuilderCodec<String, EntityEffect> CODEC = AssetBuilderCodec.builder(EntityEffect.class, EntityEffect::new,
            Codec.STRING, (e, id) -> e.id = id, e -> e.id, (e, d) -> e.data = d, e -> e.data).build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(EntityEffect.class, new IndexedLookupTableAssetMap<String, EntityEffect>())
                .setPath("Entity/Effects").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;

    public static IndexedLookupTableAssetMap<String, EntityEffect> getAssetMap() {
        return AssetRegistry.<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>>getAssetStore(EntityEffect.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }

    @Override
    public String toString() { return id; }
}
