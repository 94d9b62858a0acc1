// Part of the stand-in for the game server API: a kind of portal (PortalTypes/<Id>.json): the instance it opens and its limits.
package com.hypixel.hytale.server.core.asset.type.portalworld;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class PortalType implements JsonAssetWithMap<String, DefaultAssetMap<String, PortalType>> {
    public static final AssetBuilderCodec<String, PortalType> CODEC = AssetBuilderCodec.builder(PortalType.class, PortalType::new,
                    Codec.STRING, (p, id) -> p.id = id, p -> p.id, (p, d) -> p.data = d, p -> p.data)
            .append(new KeyedCodec<>("InstanceId", Codec.STRING, true), (p, v) -> p.instanceId = v, p -> p.instanceId).add()
            .append(new KeyedCodec<>("TimeLimitSeconds", Codec.INTEGER, true), (p, v) -> { if (v != null) p.timeLimitSeconds = v; }, p -> p.timeLimitSeconds).add()
            .append(new KeyedCodec<>("ExtraTimeLimitSeconds", Codec.INTEGER, true), (p, v) -> { if (v != null) p.extraTimeLimitSeconds = v; }, p -> p.extraTimeLimitSeconds).add()
            .append(new KeyedCodec<>("AllowedEntryCount", Codec.INTEGER, true), (p, v) -> { if (v != null) p.allowedEntryCount = v; }, p -> p.allowedEntryCount).add()
            .append(new KeyedCodec<>("GameplayConfig", Codec.STRING, true), (p, v) -> { if (v != null) p.gameplayConfig = v; }, p -> p.gameplayConfig).add()
            .append(new KeyedCodec<>("Spawn", PortalSpawnConfig.CODEC, true), (p, v) -> { if (v != null) p.spawn = v; }, p -> p.spawn).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(PortalType.class, new DefaultAssetMap<String, PortalType>())
                .setPath("PortalTypes").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private String instanceId;
    private int timeLimitSeconds;
    private int extraTimeLimitSeconds;
    private int allowedEntryCount;
    private String gameplayConfig = "Default";
    private PortalSpawnConfig spawn = new PortalSpawnConfig();

    public static DefaultAssetMap<String, PortalType> getAssetMap() {
        return AssetRegistry.<String, PortalType, DefaultAssetMap<String, PortalType>>getAssetStore(PortalType.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }

    /** The instance this portal opens (worlds "instance-<InstanceId>-<uuid>"); the portal type's own id when not set. */
    public String getInstanceId() { return instanceId != null ? instanceId : id; }

    /** 0 or less: no time limit. */
    public int getTimeLimitSeconds() { return timeLimitSeconds; }
    /** Seconds added to a time limit that is set. */
    public int getExtraTimeLimitSeconds() { return extraTimeLimitSeconds; }
    /** 0 or less: any number of entries. */
    public int getAllowedEntryCount() { return allowedEntryCount; }
    /** The gameplay config id of the portal's worlds. */
    public String getGameplayConfig() { return gameplayConfig; }
    public PortalSpawnConfig getSpawn() { return spawn; }
}
