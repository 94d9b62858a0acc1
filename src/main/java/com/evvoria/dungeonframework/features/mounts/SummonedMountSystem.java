/*
 * On add, mounts coming from a load are removed unless their owner ref resolves to a valid entity.
 * Every surviving mount gets wasMounted set, which is what lets SummonedMountDespawnSystem start
 * checking it each tick. Owner refs that are invalid or in another store are cleared on add and on
 * remove. On any removal other than an unload, removal of the same ref is queued again with
 * REMOVE.
 */
package com.evvoria.dungeonframework.features.mounts;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.builtin.mounts.NPCMountSystems;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.OrderPriority;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Per-mount-NPC lifecycle manager for summoned mounts. Runs before
 * NPCMountSystems.OnAdd.
 */
public class SummonedMountSystem extends RefSystem<EntityStore> {
    /**
     * Only entities with both mount components reach the add and remove callbacks.
     */
    private final Query<EntityStore> query = Query.and(
            NPCMountComponent.getComponentType(), SummonedMountComponent.getComponentType());

    /**
     * CLOSEST ordering before NPCMountSystems.OnAdd places these callbacks directly ahead of that
     * system's handling.
     */
    @Nonnull
    private final Set<Dependency<EntityStore>> dependencies = Set.of(
            new SystemDependency<>(Order.BEFORE, NPCMountSystems.OnAdd.class, OrderPriority.CLOSEST));

    @Nonnull
    public Query<EntityStore> getQuery() {
        return this.query;
    }

    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return this.dependencies;
    }

    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Only loaded mounts are validated. A mount added for any other reason goes straight to
        // flagging and owner cleanup.
        if (reason == AddReason.LOAD) {
            NPCMountComponent mount = store.getComponent(ref, NPCMountComponent.getComponentType());
            if (mount == null || mount.getOwnerPlayerRef() == null) {
                commandBuffer.tryRemoveEntity(ref, RemoveReason.REMOVE);
                return;
            }
            Ref<EntityStore> playerEntityRef = mount.getOwnerPlayerRef().getReference();
            if (playerEntityRef == null || !playerEntityRef.isValid()) {
                commandBuffer.tryRemoveEntity(ref, RemoveReason.REMOVE);
                return;
            }
        }
        SummonedMountComponent summoned = store.getComponent(ref, SummonedMountComponent.getComponentType());
        if (summoned != null) {
            // The flag is set on every add. From then on the despawn system treats a broken rider
            // link as grounds for removal.
            summoned.setWasMounted(true);
        }
        // Clear an owner ref that is invalid or points to another store.
        nullOwnerIfCrossStore(ref, store, commandBuffer);
    }

    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // First, null out an owner ref that is invalid or points to another store.
        nullOwnerIfCrossStore(ref, store, commandBuffer);

        // Unloads stop after the owner cleanup.
        if (reason == RemoveReason.UNLOAD) return;
        commandBuffer.tryRemoveEntity(ref, RemoveReason.REMOVE);
    }

    /**
     * If ownerPlayerRef is invalid or points to another Store, null it out.
     */
    private static void nullOwnerIfCrossStore(@Nonnull Ref<EntityStore> ref,
                                              @Nonnull Store<EntityStore> store,
                                              @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        NPCMountComponent mount = commandBuffer.getComponent(ref, NPCMountComponent.getComponentType());
        if (mount == null) return;
        PlayerRef ownerPlayerRef = mount.getOwnerPlayerRef();
        if (ownerPlayerRef == null) return;
        Ref<EntityStore> playerEntityRef = ownerPlayerRef.getReference();
        // For example, an owner entity in store A seen from a mount in store B fails the
        // getStore() comparison, so the owner is set to null. A valid owner in the same store is
        // kept.
        if (playerEntityRef == null || !playerEntityRef.isValid() || playerEntityRef.getStore() != store) {
            mount.setOwnerPlayerRef(null);
        }
    }
}
