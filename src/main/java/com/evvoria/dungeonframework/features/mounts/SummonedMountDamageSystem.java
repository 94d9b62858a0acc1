/*
 * Reacts to uncancelled damage from an entity source, on either a summoned mount NPC or a player,
 * running in DamageModule's inspect-damage group. When the victim is the mount, it resolves the
 * owner's player entity and passes that player's ref and Player to MountPlugin.checkDismountNpc.
 * When the victim is a player, it resolves the NPC they ride from its network id and makes the
 * same call with the player's own ref, but only if that NPC carries SummonedMountComponent.
 */
package com.evvoria.dungeonframework.features.mounts;

import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SummonedMountDamageSystem extends DamageEventSystem {
    @Nonnull
    public Query<EntityStore> getQuery() {
        // Matches entities that have both NPCMountComponent and SummonedMountComponent, or any
        // entity with a Player component.
        return Query.or(Query.and(NPCMountComponent.getComponentType(), SummonedMountComponent.getComponentType()), Player.getComponentType());
    }

    @Nullable
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // Damage that is already cancelled, or that has any source other than Damage.EntitySource,
        // is ignored entirely.
        if (!damage.isCancelled() && damage.getSource() instanceof Damage.EntitySource) {
            NPCMountComponent npcMount = chunk.getComponent(index, NPCMountComponent.getComponentType());
            // The presence of NPCMountComponent picks the branch: with it the victim is handled as
            // the mount, without it as a rider.
            if (npcMount != null) {
                if (npcMount.getOwnerPlayerRef() == null) {
                    return;
                }

                // A missing owner, a null reference or an invalid reference each end handling
                // quietly, so a stale owner link never reaches the dismount call.
                Ref<EntityStore> playerEntityRef = npcMount.getOwnerPlayerRef().getReference();
                if (playerEntityRef == null || !playerEntityRef.isValid()) {
                    return;
                }

                Player player = store.getComponent(playerEntityRef, Player.getComponentType());
                if (player == null) {
                    return;
                }

                // The owner's ref is passed here, not the damaged mount's ref.
                MountPlugin.checkDismountNpc(commandBuffer, playerEntityRef, player);
            } else {
                Player player = chunk.getComponent(index, Player.getComponentType());
                if (player == null) {
                    return;
                }

                int mountEntityId = player.getMountEntityId();
                // A mount id of 0 means the player is not riding, so there is nothing to check.
                if (mountEntityId == 0) {
                    return;
                }

                // The stored mount id is a network id, so it is resolved to a Ref through the
                // store's external data.
                Ref<EntityStore> npcRef = store.getExternalData().getRefFromNetworkId(mountEntityId);
                if (npcRef == null || !npcRef.isValid()) {
                    return;
                }

                // Mounts without SummonedMountComponent are skipped, so ordinary mounts get no
                // special dismount on damage.
                if (store.getComponent(npcRef, SummonedMountComponent.getComponentType()) == null) {
                    return;
                }

                // Here the damaged player's own ref is passed, matching the owner ref used in the
                // mount branch.
                MountPlugin.checkDismountNpc(commandBuffer, chunk.getReferenceTo(index), player);
            }

        }
    }
}
