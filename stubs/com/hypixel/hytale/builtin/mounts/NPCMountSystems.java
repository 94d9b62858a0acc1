// Part of the stand-in for the game server API: the systems of NPC mounts.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Sets the owner's mount id to the mount's network id when the mount is added and the owner shares
 * its store; on removal, calls the dismount check only if the owner's mount id still matches.
 */
public final class NPCMountSystems {
    private NPCMountSystems() {
    }

    /**
     * When an NPC becomes a mount, its owner (a player in the same world) rides it; when the mount goes away, a player
     * still riding it is dismounted.
     */
    public static final class OnAdd extends RefSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(NPCMountComponent.getComponentType(), NetworkId.getComponentType());
        }

        @Override
        public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            NPCMountComponent mount = store.getComponent(ref, NPCMountComponent.getComponentType());
            Ref<EntityStore> rider = mount.getOwnerPlayerRef() != null ? mount.getOwnerPlayerRef().getReference() : null;
            if (rider == null || rider.getStore() != store) return;
            Player player = store.getComponent(rider, Player.getComponentType());
            if (player != null) player.setMountEntityId(store.getComponent(ref, NetworkId.getComponentType()).getId());
        }

        @Override
        public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            NPCMountComponent mount = store.getComponent(ref, NPCMountComponent.getComponentType());
            NetworkId networkId = store.getComponent(ref, NetworkId.getComponentType());
            Ref<EntityStore> rider = mount != null && mount.getOwnerPlayerRef() != null ? mount.getOwnerPlayerRef().getReference() : null;
            if (rider == null || networkId == null || rider.getStore() != store) return;
            Player player = store.getComponent(rider, Player.getComponentType());
            if (player != null && player.getMountEntityId() == networkId.getId()) {
                MountPlugin.checkDismountNpc(commandBuffer, rider, player);
            }
        }
    }
}
