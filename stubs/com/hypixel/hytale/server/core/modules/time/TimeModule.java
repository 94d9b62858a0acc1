// Part of the stand-in for the game server API: advances every world's game clock with its ticks.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class TimeModule {
    /** Game seconds per real second: a game day lasts 48 real minutes. */
    public static final double GAME_SECONDS_PER_SECOND = 30;
    private static final TimeModule INSTANCE = new TimeModule();

    private TimeModule() {
        EntityStore.REGISTRY.registerSystem(new AdvanceGameTime());
    }

    public static TimeModule get() { return INSTANCE; }

    public static final class AdvanceGameTime extends TickingSystem<EntityStore> {
        @Override
        public void tick(float dt, int systemIndex, Store<EntityStore> store) {
            WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
            long nanos = Math.round(dt * GAME_SECONDS_PER_SECOND * 1e9);
            time.setGameTime(time.getGameTime().plusNanos(nanos), store.getExternalData().getWorld(), store);
        }
    }
}
