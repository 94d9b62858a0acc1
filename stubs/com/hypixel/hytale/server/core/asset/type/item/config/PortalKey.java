// Part of the stand-in for the game server API: an item's "PortalKey": the portal type it opens and the limits it gives.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;

public class PortalKey {
    public static final BuilderCodec<PortalKey> CODEC = BuilderCodec.builder(PortalKey.class, PortalKey::new)
            .append(new KeyedCodec<>("PortalType", Codec.STRING, true), (k, v) -> k.portalTypeId = v, k -> k.portalTypeId).add()
            .append(new KeyedCodec<>("TimeLimitSeconds", Codec.INTEGER, true), (k, v) -> { if (v != null) k.timeLimitSeconds = v; }, k -> k.timeLimitSeconds).add()
            .append(new KeyedCodec<>("AllowedEntryCount", Codec.INTEGER, true), (k, v) -> { if (v != null) k.allowedEntryCount = v; }, k -> k.allowedEntryCount).add()
            .build();
    private String portalTypeId;
    private int timeLimitSeconds;
    private int allowedEntryCount;

    public String getPortalTypeId() { return portalTypeId; }

    public PortalType getPortalType() { return PortalType.getAssetMap().getAsset(portalTypeId); }

    /** 0 or less: no time limit. */
    public int getTimeLimitSeconds() { return timeLimitSeconds; }
    /** 0 or less: any number of entries. */
    public int getAllowedEntryCount() { return allowedEntryCount; }
}
