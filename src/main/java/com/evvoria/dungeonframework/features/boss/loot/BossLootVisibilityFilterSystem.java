/*
 * Runs once per player viewer each tick, after the tracker has filled that viewer's visible set,
 * and removes from it every entity whose loot owner is a different player. The viewer's UUID
 * component is compared with each target's BossLootOwnerComponent; targets without that component,
 * or with a null owner, pass through. Removal happens in place, so anything reading the set
 * afterwards sees only what survived.
 */
package com.evvoria.dungeonframework.features.boss.loot;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Server-side per-viewer entity-visibility filter: for each player viewer,
 * removes any entity tagged with a {@link BossLootOwnerComponent} bound
 * to a different player from the tracker's {@code visible} set.
 *
 * <p>Hooks into {@link EntityTrackerSystems#FIND_VISIBLE_ENTITIES_GROUP} so
 * the entity is never sent to other viewers.</p>
 *
 * <p>Runs after {@code CollectVisible} (which populates the set) via the
 * {@link SystemDependency} below. No-op if the entity-viewer component type
 * is missing.</p>
 */
public final class BossLootVisibilityFilterSystem extends EntityTickingSystem<EntityStore> {
    /**
     * Ordered after CollectVisible: running earlier would filter a set not yet filled for this
     * tick, and foreign loot added later would stay in it.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Collections.singleton(
            new SystemDependency<>(Order.AFTER, EntityTrackerSystems.CollectVisible.class));

    /**
     * Only entities that are both viewers and players are ticked, so non-player viewers keep their
     * full visible set.
     */
    private final Query<EntityStore> query = Query.and(
            EntityModule.get().getEntityViewerComponentType(),
            Player.getComponentType());

    @Nonnull
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return EntityTrackerSystems.FIND_VISIBLE_ENTITIES_GROUP;
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return this.query;
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        // Parallel ticking is permitted; each call changes only its own viewer's visible set and
        // only reads other entities' components.
        return EntityTickingSystem.maybeUseParallel(archetypeChunkSize, taskCount);
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        ComponentType<EntityStore, EntityTrackerSystems.EntityViewer> viewerType =
                EntityModule.get().getEntityViewerComponentType();
        if (viewerType == null) {
            return;
        }

        EntityTrackerSystems.EntityViewer viewer = archetypeChunk.getComponent(index, viewerType);
        // An empty set has nothing to filter, so the UUID lookup is skipped.
        if (viewer == null || viewer.visible.isEmpty()) {
            return;
        }

        Ref<EntityStore> viewerRef = archetypeChunk.getReferenceTo(index);
        if (!viewerRef.isValid()) {
            return;
        }

        // Resolve the viewer's UUID to compare against each item's owner UUID.
        UUIDComponent viewerUuidComp = commandBuffer.getComponent(viewerRef, EntityModule.get().getUuidComponentType());
        // Without a UUID the viewer can't be matched to an owner, so its set is left unfiltered
        // this tick.
        if (viewerUuidComp == null) {
            return;
        }
        UUID viewerUuid = viewerUuidComp.getUuid();

        ComponentType<EntityStore, BossLootOwnerComponent> lootOwnerType =
                BossLootOwnerComponent.getComponentType();
        // Example: viewer A sees an item owned by A, one owned by B, and one with no owner; only
        // B's item is removed.
        Iterator<Ref<EntityStore>> it = viewer.visible.iterator();
        while (it.hasNext()) {
            Ref<EntityStore> targetRef = it.next();
            // Null or invalid refs are skipped rather than removed, so the filter never drops
            // entries it can't inspect.
            if (targetRef == null || !targetRef.isValid()) {
                continue;
            }
            BossLootOwnerComponent owner = commandBuffer.getComponent(targetRef, lootOwnerType);
            if (owner == null) {
                continue;
            }
            UUID ownerUuid = owner.getOwnerUuid();
            // An item without an owner UUID stays visible to everyone.
            if (ownerUuid == null) {
                continue;
            }
            if (ownerUuid.equals(viewerUuid)) {
                continue;
            }
            // Removal goes through the iterator so the loop can keep walking the same set it is
            // changing.
            it.remove();
        }
    }
}
