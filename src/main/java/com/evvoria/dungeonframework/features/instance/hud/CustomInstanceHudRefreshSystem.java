package com.evvoria.dungeonframework.features.instance.hud;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.events.PlayerReady;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Refreshes active instance HUDs in place, rate-limited to once per 250ms per player, and
 * reopens a panel on the other side when the player's objectives state changes its side.
 */
public final class CustomInstanceHudRefreshSystem extends TickingSystem<EntityStore> {
    /** Minimum interval between in-place refreshes per player. */
    private static final long REFRESH_INTERVAL_NANOS = 250_000_000L;

    private final CustomInstanceHudService service;
    private final Map<UUID, Long> lastRefreshTime = new ConcurrentHashMap<>();

    public CustomInstanceHudRefreshSystem(@Nonnull CustomInstanceHudService service) {
        this.service = service;
    }

    @Override
    public void tick(float deltaTime, int tickCount, @Nonnull Store<EntityStore> store) {
        // On idle ticks this skips the clock read and the UUID snapshot copy.
        if (!this.service.hasActiveHuds()) {
            return; // nothing to do when no HUDs are open
        }

        long now = System.nanoTime();
        for (UUID uuid : this.service.getActivePlayerUuids()) {
            Long lastTime = this.lastRefreshTime.get(uuid);
            // Differences of nanoTime values stay correct across wraparound, so only the
            // difference is compared.
            if (lastTime != null && now - lastTime < REFRESH_INTERVAL_NANOS) {
                continue;
            }
            CustomInstanceHudService.ActiveInstanceHud active = this.service.getActive(uuid);
            if (active == null || !active.hud.isBuilt()) {
                // Dropping the timestamp lets a hud that finishes building be refreshed on the
                // very next tick.
                this.lastRefreshTime.remove(uuid);
                continue;
            }
            // The time is stamped before the world lookup. A player with no valid ref is therefore
            // retried only after the interval.
            this.lastRefreshTime.put(uuid, now);

            // The HUD work runs on the player's world thread.
            World playerWorld = getPlayerWorld(active);
            if (playerWorld == null) {
                continue;
            }
            // This lambda runs later on the world thread. It uses the entry captured now, which a
            // reopen may have replaced by then.
            playerWorld.execute(() -> {
                // A side change reopens the panel; otherwise patch it in place.
                if (!this.checkAndHandleReposition(uuid, active)) {
                    active.hud.refreshHud();
                }
            });
        }

        // Prunes timestamps of players whose hud has closed, so the map does not keep growing.
        this.lastRefreshTime.keySet().removeIf(uuid -> this.service.getHud(uuid) == null);
    }

    @Nullable
    private static World getPlayerWorld(@Nonnull CustomInstanceHudService.ActiveInstanceHud active) {
        Ref<EntityStore> ref = active.playerRef.getReference();
        return ref != null && ref.isValid()
                ? ref.getStore().getExternalData().getWorld() : null;
    }

    /**
     * Detects a change in the player's live-objectives flag and, when that changes the resolved
     * side, reopens the panel on the new side. Returns true when a reopen was issued.
     */
    private boolean checkAndHandleReposition(@Nonnull UUID uuid,
                                             @Nonnull CustomInstanceHudService.ActiveInstanceHud active) {
        // Fixed positions never change side.
        if (DungeonFramework.get().getConfig().getHudPosition().isFixed()) {
            return false;
        }
        boolean hasObjectives = PlayerReady.hasLiveObjectives(active.playerComp);
        if (hasObjectives == active.lastHadObjectives) {
            return false; // no change in the layout-driving state — nothing to do
        }
        // Recorded before the side check, so a flag change that keeps the same side is not
        // re-evaluated on the next tick.
        active.lastHadObjectives = hasObjectives;
        boolean newLeft = DungeonFramework.get().getConfig().getHudPosition().resolveLeft(hasObjectives);
        if (newLeft == active.hud.isPositionLeft()) {
            return false; // already on the resolved side — no reopen needed
        }
        this.service.reopen(uuid, newLeft);
        return true;
    }
}
