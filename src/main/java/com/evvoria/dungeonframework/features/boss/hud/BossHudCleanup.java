/*
 * Clears a leaving player's boss bars. The store calls onEntityRemove for refs that match the
 * PlayerRef query. The system reads that component to get the player's UUID and hands the UUID to
 * the bar service given to its constructor. Adding an entity does nothing.
 */
package com.evvoria.dungeonframework.features.boss.hud;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * When a player entity leaves a world, hides every boss bar that player shows, so no bar of the
 * old world stays on screen.
 */
public final class BossHudCleanup extends RefSystem<EntityStore> {

    @Nonnull
    private final BossBarService bossBars;

    public BossHudCleanup(@Nonnull BossBarService bossBars) {
        this.bossBars = bossBars;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matching on PlayerRef means the component is expected on removal, yet the lookup below
        // still checks for null.
        return PlayerRef.getComponentType();
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // If the component is already gone, nothing is hidden, as there is no UUID to find bars
        // by.
        if (playerRef == null) return;
        // Bars are hidden by player UUID rather than by the ref being removed.
        bossBars.hideAllForPlayer(playerRef.getUuid());
    }
}
