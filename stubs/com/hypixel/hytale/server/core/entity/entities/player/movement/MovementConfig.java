// Part of the stand-in for the game server API: a set of player movement settings (Entity/MovementConfig/<Id>.json).
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class MovementConfig implements JsonAssetWithMap<String, DefaultAssetMap<String, MovementConfig>> {
    public static final AssetBuilderCodec<String, MovementConfig> CODEC = AssetBuilderCodec.builder(MovementConfig.class, MovementConfig::new,
            Codec.STRING, (c, id) -> c.id = id, c -> c.id, (c, d) -> c.data = d, c -> c.data).build();
    /** The settings a player has when no other config was made theirs. */
    public static final MovementConfig DEFAULT = new MovementConfig("Default");

    static {
        AssetRegistry.register(HytaleAssetStore.builder(MovementConfig.class, new DefaultAssetMap<String, MovementConfig>())
                .setPath("Entity/MovementConfig").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;

    public MovementConfig() {
    }

    private MovementConfig(String id) {
        this.id = id;
    }

    public static DefaultAssetMap<String, MovementConfig> getAssetMap() {
        return AssetRegistry.<String, MovementConfig, DefaultAssetMap<String, MovementConfig>>getAssetStore(MovementConfig.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
}
