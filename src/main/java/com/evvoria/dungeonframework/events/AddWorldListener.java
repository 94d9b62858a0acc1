/*
 * Prepares each newly added world that is an instance of a known dungeon config. It settles the
 * world's mode, return block and portal overlay, and applies the active modifiers' death
 * overrides, portal limits and PvP flag. It also hooks a per-world drain listener for item loss.
 * register must be called so that the global AddWorldEvent handler runs, and worlds without a
 * matching config asset are left untouched.
 */
package com.evvoria.dungeonframework.events;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.death.DeathOverrideService;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.features.instance.portallimit.PortalLimits;
import com.evvoria.dungeonframework.features.portals.PortalOverlayRegistry;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;

import java.util.logging.Level;

import javax.annotation.Nonnull;

public final class AddWorldListener {

    private final EventRegistry events;

    public AddWorldListener(@Nonnull EventRegistry events) {
        this.events = events;
    }

    public void register() {
        events.registerGlobal(AddWorldEvent.class, this::onAddWorld);
    }

    private void onAddWorld(@Nonnull AddWorldEvent event) {
        DungeonModifiersService svc =
                DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) return;

        World world = event.getWorld();

        String instanceId = InstanceUtil.getDungeonId(world);
        if (instanceId == null) return;

        if (DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId) == null) {
            return;
        }

        // A mode queued for this instance id, if any, is stored against this world's name before
        // the modifiers are read below.
        String pending = svc.consumePendingMode(instanceId);
        if (pending != null) {
            svc.setWorldMode(world.getName(), pending);
        }

        svc.commitReturnBlock(instanceId, world.getName());

        InstanceModifiers active = svc.getActiveModifiers(world.getName(), instanceId);
        if (active != null) {
            if (active.getDeathOverrides() != null) {
                // A failure while applying death overrides is logged and setup continues, so
                // portal limits, PvP and the drain listener are still set.
                try {
                    DeathOverrideService.apply(world, active.getDeathOverrides());
                } catch (RuntimeException e) {
                    DungeonFramework.get().getLogger().at(Level.WARNING).log(
                            "Failed to apply death overrides for '%s', continuing, %s",
                            world.getName(), e);
                }
            }

            svc.setPendingPortalLimits(world.getName(), PortalLimits.of(active));

            Boolean pvp = active.getIsPvpEnabled();
            if (pvp != null) {
                world.getWorldConfig().setPvpEnabled(pvp);
            }
        }

        // Apply item loss to players leaving this instance world.
        DrainPlayerFromWorldListener.registerForWorld(events, world);

        PortalOverlayRegistry.commit(instanceId, world.getName());
    }
}
