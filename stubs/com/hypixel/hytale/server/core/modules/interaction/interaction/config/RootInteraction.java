// Part of the stand-in for the game server API: a named list of interactions (Item/RootInteractions/<Id>.json).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class RootInteraction implements JsonAssetWithMap<String, DefaultAssetMap<String, RootInteraction>> {
    public static final AssetBuilderCodec<String, RootInteraction> CODEC = AssetBuilderCodec.builder(RootInteraction.class, RootInteraction::new,
                    Codec.STRING, (r, id) -> r.id = id, r -> r.id, (r, d) -> r.data = d, r -> r.data)
            .append(new KeyedCodec<>("Interactions", new ArrayCodec<>(Interaction.CODEC, Interaction[]::new), true),
                    (r, v) -> { if (v != null) r.interactions = v; }, r -> r.interactions).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(RootInteraction.class, new DefaultAssetMap<String, RootInteraction>())
                .setPath("Item/RootInteractions").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private Interaction[] interactions = new Interaction[0];

    public RootInteraction() {
    }

    public RootInteraction(String id, Interaction... interactions) {
        this.id = id;
        this.interactions = interactions;
    }

    public static DefaultAssetMap<String, RootInteraction> getAssetMap() {
        return AssetRegistry.<String, RootInteraction, DefaultAssetMap<String, RootInteraction>>getAssetStore(RootInteraction.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    public Interaction[] getInteractions() { return interactions; }
}
