/*
 * Fires the dungeon exit event when a player is removed. onEntityRemove reads the player's UUID
 * and the name of the world whose store is being left. It asks the framework API whether that
 * world maps to a dungeon, and only then builds and fires the event with the resolved mode. Adding
 * an entity does nothing.
 */
package com.evvoria.dungeonframework.features.instance;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.api.DungeonExitedEvent;
import com.evvoria.dungeonframework.api.internal.DungeonFrameworkAPIImpl;
import com.evvoria.dungeonframework.utils.EntityUtils;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * When a player entity leaves a dungeon world, tells API listeners with a
 * {@link DungeonExitedEvent}, the counterpart of the entered event PlayerReady fires.
 */
public final class DungeonExitSystem extends RefSystem<EntityStore> {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Every player removal reaches this system; worlds that are not dungeons are filtered out
        // below.
        return Player.getComponentType();
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        UUID uuid = EntityUtils.getUuid(ref);
        // Without a UUID there is no player to report, so nothing fires.
        if (uuid == null) return;
        // The world comes from the store being left, so the event names the world exited, not the
        // next one.
        String worldName = store.getExternalData().getWorld().getName();
        DungeonFrameworkAPIImpl api = DungeonFramework.get().getApi();
        String dungeonId = api.getDungeonId(worldName);
        // A world with no dungeon id is not a dungeon, so no event fires.
        if (dungeonId == null) return;
        String mode = api.getDungeonMode(worldName);
        // A missing mode is reported as Default.
        api.fireDungeonExited(new DungeonExitedEvent(uuid, worldName, dungeonId,
                mode != null ? mode : "Default"));
    }
}
