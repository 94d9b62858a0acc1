package com.evvoria.dungeonframework.features.familiars.system;

import com.evvoria.dungeonframework.features.familiars.component.PlayerFamiliarComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * When a player entity leaves its world, despawns the player's familiar there and clears the
 * stored ref. The active familiar id is kept, so FamiliarRespawnListener brings the familiar back
 * when the player is ready in the next world.
 */
public final class FamiliarOwnerCleanupSystem extends RefSystem<EntityStore> {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(Player.getComponentType(), PlayerFamiliarComponent.getComponentType());
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        PlayerFamiliarComponent pfc = store.getComponent(ref, PlayerFamiliarComponent.getComponentType());
        if (pfc == null) return;
        Ref<EntityStore> familiarRef = pfc.getFamiliarRef();
        // Only a live familiar in the store the player is leaving is removed.
        if (familiarRef != null && familiarRef.isValid() && familiarRef.getStore() == store) {
            commandBuffer.tryRemoveEntity(familiarRef, RemoveReason.REMOVE);
        }
        pfc.setFamiliarRef(null);
    }
}
