// Part of the stand-in for the game server API: where a player comes back after death; picked by "Type".
package com.hypixel.hytale.server.core.asset.type.gameplay.respawn;

import com.hypixel.hytale.builtin.instances.config.ExitInstance;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

public interface RespawnController {
    CodecMapCodec<RespawnController> CODEC = Registered.codec();

    final class Registered {
        private Registered() {
        }

        static CodecMapCodec<RespawnController> codec() {
            CodecMapCodec<RespawnController> codec = new CodecMapCodec<>();
            codec.register("HomeOrSpawnPoint", HomeOrSpawnPoint.class, HomeOrSpawnPoint.CODEC);
            codec.register("WorldSpawnPoint", WorldSpawnPoint.class, WorldSpawnPoint.CODEC);
            codec.register("ExitInstance", ExitInstance.class, ExitInstance.CODEC);
            return codec;
        }
    }
}
