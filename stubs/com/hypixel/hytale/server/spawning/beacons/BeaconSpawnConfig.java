// Part of the stand-in for the game server API: a spawn beacon's spawn config (NPC/Spawn/Beacons/<Id>.json): the NPC role it spawns and how many it keeps alive.
package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class BeaconSpawnConfig implements JsonAssetWithMap<String, DefaultAssetMap<String, BeaconSpawnConfig>> {
    public static final AssetBuilderCodec<String, BeaconSpawnConfig> CODEC = AssetBuilderCodec.builder(BeaconSpawnConfig.class, BeaconSpawnConfig::new,
                    Codec.STRING, (c, id) -> c.id = id, c -> c.id, (c, d) -> c.data = d, c -> c.data)
            .append(new KeyedCodec<>("NPC", Codec.STRING), (c, v) -> c.role = v, c -> c.role).add()
            .append(new KeyedCodec<>("MaxCount", Codec.INTEGER, true), (c, v) -> { if (v != null) c.maxCount = v; }, c -> c.maxCount).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(BeaconSpawnConfig.class, new DefaultAssetMap<String, BeaconSpawnConfig>())
                .setPath("NPC/Spawn/Beacons").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private String role;
    private int maxCount = 1;

    public static DefaultAssetMap<String, BeaconSpawnConfig> getAssetMap() {
        return AssetRegistry.<String, BeaconSpawnConfig, DefaultAssetMap<String, BeaconSpawnConfig>>getAssetStore(BeaconSpawnConfig.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    /** The NPC role the beacon spawns. */
    public String getRole() { return role; }
    /** How many of its NPCs the beacon keeps alive (default 1). */
    public int getMaxCount() { return maxCount; }
}
