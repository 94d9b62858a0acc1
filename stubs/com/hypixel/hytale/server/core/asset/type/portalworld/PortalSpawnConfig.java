// Part of the stand-in for the game server API: how a portal world's arrival is set up (its return portal).
package com.hypixel.hytale.server.core.asset.type.portalworld;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class PortalSpawnConfig {
    public static final BuilderCodec<PortalSpawnConfig> CODEC = BuilderCodec.builder(PortalSpawnConfig.class, PortalSpawnConfig::new)
            .append(new KeyedCodec<>("SpawningReturnPortal", Codec.BOOLEAN, true), (c, v) -> { if (v != null) c.spawningReturnPortal = v; }, c -> c.spawningReturnPortal).add()
            .append(new KeyedCodec<>("ReturnBlockOverrideId", Codec.STRING, true), (c, v) -> c.returnBlockOverrideId = v, c -> c.returnBlockOverrideId).add()
            .build();
    private boolean spawningReturnPortal;
    private String returnBlockOverrideId;

    public boolean isSpawningReturnPortal() { return spawningReturnPortal; }

    /** The block type placed as the return portal at the spawn point, or null. */
    public String getReturnBlockOverrideId() { return returnBlockOverrideId; }
}
