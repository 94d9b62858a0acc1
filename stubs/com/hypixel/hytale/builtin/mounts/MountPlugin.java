// Part of the stand-in for the game server API: the mounts module: dismounting a player from the NPC they ride.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interaction.DismountNPC;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.systems.RoleChangeSystem;

public final class MountPlugin {
    private MountPlugin() {
    }

    /**
     * When {@code rider} rides an NPC: they stop riding, their client is sent DismountNPC, their movement settings go
     * back to the defaults, and the mount gets its original role back.
     */
    public static void checkDismountNpc(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> riderRef, Player rider) {
        int mountId = rider.getMountEntityId();
        if (mountId == 0) return;
        rider.setMountEntityId(0);
        PlayerRef playerRef = commandBuffer.getComponent(riderRef, PlayerRef.getComponentType());
        if (playerRef != null) playerRef.getPacketHandler().write(new DismountNPC());
        MovementManager movement = commandBuffer.getComponent(riderRef, MovementManager.getComponentType());
        if (movement != null) movement.resetDefaultsAndUpdate(riderRef, commandBuffer);
        Ref<EntityStore> mountRef = commandBuffer.getExternalData().getRefFromNetworkId(mountId);
        if (mountRef == null) return;
        NPCMountComponent mount = commandBuffer.getComponent(mountRef, NPCMountComponent.getComponentType());
        NPCEntity npc = commandBuffer.getComponent(mountRef, NPCEntity.getComponentType());
        if (mount != null && npc != null && npc.getRole() != null && npc.getRole().getRoleIndex() != mount.getOriginalRoleIndex()) {
            RoleChangeSystem.requestRoleChange(mountRef, npc.getRole(), mount.getOriginalRoleIndex(), true, null, null, commandBuffer);
        }
    }
}
