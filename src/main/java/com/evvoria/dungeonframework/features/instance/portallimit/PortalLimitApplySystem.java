package com.evvoria.dungeonframework.features.instance.portallimit;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Applies a pending {@link PortalLimits} override for this world once its
 * {@link PortalWorld} resource exists, then consumes the pending entry.
 * Until then the pending entry is left in place and checked again on the
 * next tick.
 */
public final class PortalLimitApplySystem extends TickingSystem<EntityStore> {

    /**
     * Runs every tick for each world's store. It returns early when the service is absent or this
     * world has nothing pending.
     */
    @Override
    public void tick(float deltaTime, int tickCount, @Nonnull Store<EntityStore> store) {
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) {
            return;
        }

        World world = store.getExternalData().getWorld();
        PortalLimits pending = svc.peekPendingPortalLimits(world.getName());
        if (pending == null) {
            return;
        }

        // The pending entry stays queued until the resource reports that it exists.
        PortalWorld portalWorld = store.getResource(PortalWorld.getResourceType());
        if (!portalWorld.exists()) {
            return;
        }

        // Consuming only after apply returns means an exception in apply leaves the entry in place
        // for the next tick. A world with no portal type still has its entry consumed.
        PortalLimitService.apply(world, pending);
        svc.consumePendingPortalLimits(world.getName());
    }
}
