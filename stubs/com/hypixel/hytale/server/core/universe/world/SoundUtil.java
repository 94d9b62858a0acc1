// Part of the stand-in for the game server API: plays sounds to players (as packets).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class SoundUtil {
    private SoundUtil() {
    }

    public static void playSoundEvent2dToPlayer(PlayerRef playerRef, int soundEventIndex, SoundCategory category) {
        playerRef.getPacketHandler().write(new PlaySoundEvent(soundEventIndex, category, null));
    }

    /** Plays the sound at a position for every player of the store's world. */
    public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, Vector3d position, Store<EntityStore> store) {
        for (PlayerRef playerRef : store.getExternalData().getWorld().getPlayerRefs()) {
            playerRef.getPacketHandler().write(new PlaySoundEvent(soundEventIndex, category, new Vector3d(position)));
        }
    }

    public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, double x, double y, double z, Store<EntityStore> store) {
        playSoundEvent3d(soundEventIndex, category, new Vector3d(x, y, z), store);
    }
}
