// Part of the stand-in for the game server API: a portal device's settings: the block state it shows when on.
package com.hypixel.hytale.builtin.portals.components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class PortalDeviceConfig {
    public static final BuilderCodec<PortalDeviceConfig> CODEC = BuilderCodec.builder(PortalDeviceConfig.class, PortalDeviceConfig::new)
            .append(new KeyedCodec<>("OnState", Codec.STRING, true), (c, v) -> { if (v != null) c.onState = v; }, c -> c.onState).add()
            .build();
    private String onState = "On";

    /** The state name (see BlockType "States") of the device's block while its portal is open. */
    public String getOnState() { return onState; }
}
