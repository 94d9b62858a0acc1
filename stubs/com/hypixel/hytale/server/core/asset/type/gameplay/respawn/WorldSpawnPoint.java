// Part of the stand-in for the game server API: the WorldSpawnPoint respawn controller.
package com.hypixel.hytale.server.core.asset.type.gameplay.respawn;

import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class WorldSpawnPoint implements RespawnController {
    public static final WorldSpawnPoint INSTANCE = new WorldSpawnPoint();
    public static final BuilderCodec<WorldSpawnPoint> CODEC = BuilderCodec.builder(WorldSpawnPoint.class, () -> INSTANCE).build();

    private WorldSpawnPoint() {
    }
}
