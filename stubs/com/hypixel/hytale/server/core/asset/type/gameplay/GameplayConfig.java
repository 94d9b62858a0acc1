// Part of the stand-in for the game server API: the gameplay config asset (GameplayConfigs/<Id>.json).
package com.hypixel.hytale.server.core.asset.type.gameplay;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class GameplayConfig implements JsonAssetWithMap<String, DefaultAssetMap<String, GameplayConfig>> {
    public static final AssetBuilderCodec<String, GameplayConfig> CODEC = AssetBuilderCodec.builder(GameplayConfig.class, GameplayConfig::new,
                    Codec.STRING, (c, id) -> c.id = id, c -> c.id, (c, d) -> c.data = d, c -> c.data)
            .append(new KeyedCodec<>("Death", DeathConfig.CODEC, true), (c, v) -> { if (v != null) c.deathConfig = v; }, c -> c.deathConfig).add()
            .append(new KeyedCodec<>("World", WorldConfig.CODEC, true), (c, v) -> { if (v != null) c.worldConfig = v; }, c -> c.worldConfig).add()
            .build();
    public static final GameplayConfig DEFAULT = new GameplayConfig();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(GameplayConfig.class, new DefaultAssetMap<String, GameplayConfig>())
                .setPath("GameplayConfigs").setCodec(CODEC).build());
    }

    private String id = "Default";
    private AssetExtraInfo.Data data;
    private DeathConfig deathConfig = new DeathConfig();
    private WorldConfig worldConfig = new WorldConfig();

    public static DefaultAssetMap<String, GameplayConfig> getAssetMap() {
        return AssetRegistry.<String, GameplayConfig, DefaultAssetMap<String, GameplayConfig>>getAssetStore(GameplayConfig.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    public DeathConfig getDeathConfig() { return deathConfig; }
    public WorldConfig getWorldConfig() { return worldConfig; }
}
