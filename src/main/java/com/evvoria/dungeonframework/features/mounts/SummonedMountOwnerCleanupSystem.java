/*
 * Cleanup is driven by the removed player's mount network id. If that id no longer resolves to a
 * valid entity, only the player's id is cleared and the client is reset. If it resolves to an NPC
 * without SummonedMountComponent, nothing is changed. Otherwise the mount's owner link is cut, its
 * removal is queued, the player's id is cleared and the client is reset. Adding a player triggers
 * no work.
 */
package com.evvoria.dungeonframework.features.mounts;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.protocol.packets.interaction.DismountNPC;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * When a player entity is removed from its Store, despawns the SummonedMount
 * NPC the player is riding.
 *
 * The player's getMountEntityId() (a network id) identifies which NPC is the
 * active summoned mount.
 */
public final class SummonedMountOwnerCleanupSystem extends RefSystem<EntityStore> {
    @Nonnull
    public Query<EntityStore> getQuery() {
        return Player.getComponentType();
    }

    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player == null) return;

        int mountEntityId = player.getMountEntityId();
        // Zero means the player was not riding, so no mount lookup or client reset happens.
        if (mountEntityId == 0) return;

        // Look up the mount NPC by network id.
        Ref<EntityStore> npcRef = store.getExternalData().getRefFromNetworkId(mountEntityId);
        // A stale mount id is still cleared, and the client is still told to dismount even though
        // no NPC is removed.
        if (npcRef == null || !npcRef.isValid()) {
            player.setMountEntityId(0);
            sendDismountAndReset(ref, commandBuffer);
            return;
        }

        SummonedMountComponent summoned = commandBuffer.getComponent(npcRef, SummonedMountComponent.getComponentType());
        // Non-summoned mounts are left alive, and in this case the player's mount id is not
        // cleared and no packet is sent.
        if (summoned == null) return;

        // Clear any owner ref and despawn the mount.
        NPCMountComponent npcMount = commandBuffer.getComponent(npcRef, NPCMountComponent.getComponentType());
        if (npcMount != null) {
            // The owner link is cut before removal is queued, so the mount no longer points at the
            // departing player.
            npcMount.setOwnerPlayerRef(null);
        }
        commandBuffer.tryRemoveEntity(npcRef, RemoveReason.REMOVE);
        player.setMountEntityId(0);

        // Tell the client to dismount and reset its movement settings.
        sendDismountAndReset(ref, commandBuffer);
    }

    /**
     * Nothing is sent without a PlayerRef. The DismountNPC packet is written even when
     * MovementManager is absent, and only the movement reset depends on it.
     */
    private static void sendDismountAndReset(@Nonnull Ref<EntityStore> playerEntityRef, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        PlayerRef playerRef = commandBuffer.getComponent(playerEntityRef, PlayerRef.getComponentType());
        if (playerRef == null) return;
        playerRef.getPacketHandler().write(new DismountNPC());
        MovementManager mm = commandBuffer.getComponent(playerEntityRef, MovementManager.getComponentType());
        if (mm != null) {
            mm.resetDefaultsAndUpdate(playerEntityRef, commandBuffer);
        }
    }
}
