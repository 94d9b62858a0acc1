/*
 * Checks the rider link in a fixed order. Each failure queues removal through the command buffer
 * and stops. First the mount must have an owner ref. Then that owner must resolve to a valid
 * entity in this same store. Last, the owner's Player mount id must equal this NPC's NetworkId.
 * Mounts whose wasMounted flag is unset are skipped, and SummonedMountSystem sets that flag when
 * the mount is added.
 */
package com.evvoria.dungeonframework.features.mounts;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/*
 * Despawns a summoned mount NPC that was mounted once its owner is missing,
 * invalid, in another store, or no longer riding this mount.
 */
public class SummonedMountDespawnSystem extends EntityTickingSystem<EntityStore> {
    /**
     * Only SummonedMountComponent is required, so a summoned entity lacking NPCMountComponent
     * still reaches tick and is removed there.
     */
    private final Query<EntityStore> query = Query.and(SummonedMountComponent.getComponentType());

    @Nonnull
    public Query<EntityStore> getQuery() {
        return this.query;
    }

    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> npcRef = archetypeChunk.getReferenceTo(index);
        SummonedMountComponent summoned = store.getComponent(npcRef, SummonedMountComponent.getComponentType());
        if (summoned == null || !summoned.isWasMounted()) return;

        NPCMountComponent npcMount = store.getComponent(npcRef, NPCMountComponent.getComponentType());
        // A mount without NPCMountComponent or without an owner cannot be tied to a rider, so it
        // is removed.
        if (npcMount == null || npcMount.getOwnerPlayerRef() == null) {
            commandBuffer.tryRemoveEntity(npcRef, RemoveReason.REMOVE);
            return;
        }

        PlayerRef ownerPlayerRef = npcMount.getOwnerPlayerRef();
        Ref<EntityStore> playerEntityRef = ownerPlayerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()
                || playerEntityRef.getStore() != store) {
            // Owner is gone or lives in another store: despawn.
            commandBuffer.tryRemoveEntity(npcRef, RemoveReason.REMOVE);
            return;
        }

        Player player = store.getComponent(playerEntityRef, Player.getComponentType());
        // The mount NPC's own network id, which the rider stores as its mount entity id.
        NetworkId mountNetworkId = store.getComponent(npcRef, NetworkId.getComponentType());
        // For example, if the rider has dismounted (mount id 0) or rides another NPC whose network
        // id differs, the ids do not match and this mount is removed. A missing Player or
        // NetworkId component also leads to removal.
        if (player == null || mountNetworkId == null || player.getMountEntityId() != mountNetworkId.getId()) {
            commandBuffer.tryRemoveEntity(npcRef, RemoveReason.REMOVE);
        }
    }
}
