/*
 * Ties boss removal to two cleanups. The store calls onEntityRemove for each ref that matches the
 * boss component query. The system then passes that ref first to the bar service and then to the
 * tick system, both of which it holds from its constructor. Adding an entity does nothing.
 */
package com.evvoria.dungeonframework.features.boss;

import com.evvoria.dungeonframework.features.boss.hud.BossBarService;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * When a boss entity leaves its store, hides every bar that shows it and drops its entry in the
 * tick system's throttle map.
 */
public final class BossRemovalSystem extends RefSystem<EntityStore> {

    @Nonnull
    private final BossBarService bossBars;
    @Nonnull
    private final BossTickSystem tickSystem;

    public BossRemovalSystem(@Nonnull BossBarService bossBars, @Nonnull BossTickSystem tickSystem) {
        this.bossBars = bossBars;
        this.tickSystem = tickSystem;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities that carry the boss component reach the callbacks below, so any ref passed
        // on is a boss.
        return BossComponent.getComponentType();
    }

    /**
     * Adding a boss needs no work here; only removal matters.
     */
    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Bars are hidden first, then the throttle entry is dropped. Both calls work from the ref
        // alone and read no components from the store.
        bossBars.hideAllForBoss(ref);
        tickSystem.onBossRemoved(ref);
    }
}
