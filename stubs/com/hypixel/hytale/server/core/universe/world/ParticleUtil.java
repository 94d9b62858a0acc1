// Part of the stand-in for the game server API: shows particle systems to players (as packets).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.List;

public final class ParticleUtil {
    private ParticleUtil() {
    }

    /** Shows the particles to every player of the store's world. */
    public static void spawnParticleEffect(String particleSystemId, Vector3d position, Store<EntityStore> store) {
        for (PlayerRef playerRef : store.getExternalData().getWorld().getPlayerRefs()) {
            playerRef.getPacketHandler().write(new SpawnParticleSystem(particleSystemId, new Vector3d(position), 0f, 1f, null));
        }
    }

    /** Shows the particles to the given player entities. */
    public static void spawnParticleEffect(String particleSystemId, Vector3d position, float yaw, float pitch, float roll, float scale,
                                           Color color, List<Ref<EntityStore>> viewers, Store<EntityStore> store) {
        for (Ref<EntityStore> viewer : viewers) {
            PlayerRef playerRef = store.getComponent(viewer, PlayerRef.getComponentType());
            if (playerRef != null) {
                playerRef.getPacketHandler().write(new SpawnParticleSystem(particleSystemId, new Vector3d(position), yaw, scale, color));
            }
        }
    }
}
