// Part of the stand-in for the game server API: the respawn controller that sends a player out of an instance.
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.RespawnController;

public class ExitInstance implements RespawnController {
    public static final BuilderCodec<ExitInstance> CODEC = BuilderCodec.builder(ExitInstance.class, ExitInstance::new).build();

    public ExitInstance() {
    }
}
