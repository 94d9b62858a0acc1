/*
 * Looks at each entity carrying a LegacySpawnBeaconEntity component as it is added. When the
 * beacon's spawn config id, turned into a string, is a key of the intangible-beacon asset map, it
 * queues an Intangible component for that entity. Beacons with a null or unlisted id are left
 * untouched, and removal has no handler.
 */
package com.evvoria.dungeonframework.features.spawning;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.beacons.LegacySpawnBeaconEntity;

import javax.annotation.Nonnull;

/**
 * Makes spawn beacons intangible when their spawn config id is a key of the
 * NPC/Spawn/IntangibleBeacons asset map ({@link DungeonFrameworkIntangibleBeaconAsset}).
 */
public final class IntangibleBeaconSystem extends RefSystem<EntityStore> {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The component type serves as the whole query, so every spawn beacon entity reaches the
        // add callback.
        return LegacySpawnBeaconEntity.getComponentType();
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        LegacySpawnBeaconEntity beacon = store.getComponent(ref, LegacySpawnBeaconEntity.getComponentType());
        // A beacon without a config id has nothing to look up, so it stays tangible.
        if (beacon == null || beacon.getSpawnConfigId() == null) return;
        // String.valueOf turns the config id into the key form the asset map is searched with; an
        // unlisted id returns here.
        if (DungeonFrameworkIntangibleBeaconAsset.getAssetMap().getAsset(String.valueOf(beacon.getSpawnConfigId())) == null) return;
        // Goes through the command buffer rather than the store, so the change is queued during
        // the add callback rather than applied right away.
        commandBuffer.ensureComponent(ref, Intangible.getComponentType());
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }
}
