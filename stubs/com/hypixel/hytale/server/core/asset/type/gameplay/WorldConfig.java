// Part of the stand-in for the game server API: the world part of a gameplay config (moon phases).
package com.hypixel.hytale.server.core.asset.type.gameplay;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class WorldConfig {
    public static final BuilderCodec<WorldConfig> CODEC = BuilderCodec.builder(WorldConfig.class, WorldConfig::new)
            .append(new KeyedCodec<>("TotalMoonPhases", Codec.INTEGER, true),
                    (c, v) -> { if (v != null) c.totalMoonPhases = v; }, c -> c.totalMoonPhases).add()
            .build();

    private int totalMoonPhases = 5;

    public int getTotalMoonPhases() { return totalMoonPhases; }
}
