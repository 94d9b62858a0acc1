// Part of the stand-in for the game server API: the HomeOrSpawnPoint respawn controller.
package com.hypixel.hytale.server.core.asset.type.gameplay.respawn;

import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class HomeOrSpawnPoint implements RespawnController {
    public static final HomeOrSpawnPoint INSTANCE = new HomeOrSpawnPoint();
    public static final BuilderCodec<HomeOrSpawnPoint> CODEC = BuilderCodec.builder(HomeOrSpawnPoint.class, () -> INSTANCE).build();

    private HomeOrSpawnPoint() {
    }
}
