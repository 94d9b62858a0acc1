/*
 * Keeps FamiliarRegistry in step with the lifecycle of entities that carry FamiliarComponent,
 * keyed by the component's owner UUID. On add, it asks the registry for the ref already held for
 * that owner: if there is none, or it is the same ref, the new ref is registered; otherwise the
 * new entity is queued for removal. On removal, the owner and ref are handed to the registry to
 * unregister. Entities with no component or no owner UUID are ignored in both callbacks.
 */
package com.evvoria.dungeonframework.features.familiars.system;

import com.evvoria.dungeonframework.features.familiars.FamiliarRegistry;
import com.evvoria.dungeonframework.features.familiars.component.FamiliarComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Maintains {@link FamiliarRegistry} keyed by owner UUID. Only one familiar per
 * owner. If a second familiar for the same owner appears, the new one is
 * silently removed.
 */
public final class FamiliarRegistrySystem extends RefSystem<EntityStore> {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The component type serves as the query, so only entities holding FamiliarComponent reach
        // the two callbacks below.
        return FamiliarComponent.getComponentType();
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        FamiliarComponent cmp = store.getComponent(ref, FamiliarComponent.getComponentType());
        if (cmp == null) return;

        UUID ownerUuid = cmp.getOwnerUuid();
        // A familiar with no owner is never registered, so it can never clash with another
        // familiar.
        if (ownerUuid == null) return;

        Ref<EntityStore> prev = FamiliarRegistry.get(ownerUuid, store);
        // The equals check lets a re-added ref fall through and register again instead of removing
        // itself.
        if (prev != null && !prev.equals(ref)) {
            // A second familiar for this owner — remove the newer one, keep the first.
            commandBuffer.tryRemoveEntity(ref, RemoveReason.REMOVE);
            // Returning here skips register, so the first familiar's ref stays mapped; the removal
            // goes through the command buffer rather than happening in place.
            return;
        }
        FamiliarRegistry.register(ownerUuid, ref);
    }


    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        FamiliarComponent cmp = store.getComponent(ref, FamiliarComponent.getComponentType());
        if (cmp == null) return;
        UUID ownerUuid = cmp.getOwnerUuid();
        if (ownerUuid == null) return;
        // Both the owner and the specific ref are passed, so the call carries exactly which entry
        // is leaving.
        FamiliarRegistry.unregister(ownerUuid, ref);
    }
}
