package com.evvoria.dungeonframework.features.boss.hud;

import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Holds at most one boss bar per player, keyed by UUID. Another boss replaces the shown one only
 * when it is strictly closer.
 */
public final class BossHudService implements BossBarService {
    /**
     * About 30 decay ticks per second.
     */
    private static final long DAMAGE_ANIM_INTERVAL_MS = 33L;

    private static final class ActiveBoss {
        final Ref<EntityStore> bossRef;
        final BossBarHud hud;
        final PlayerRef playerRef;
        final Player playerComp;
        /**
         * Volatile because show() refreshes it, and other callers compare against it when a second
         * boss is offered.
         */
        volatile double distSq;
        // Per-player bottom-bar decay task. Started lazily in pushHealth() when
        // pending damage exists, then runs until pendingDamageHp collapses.
        volatile ScheduledFuture<?> decayFuture;

        ActiveBoss(@Nonnull Ref<EntityStore> bossRef, @Nonnull BossBarHud hud,
                   @Nonnull PlayerRef playerRef, @Nonnull Player playerComp,
                   double distSq) {
            this.bossRef = bossRef;
            this.hud = hud;
            this.playerRef = playerRef;
            this.playerComp = playerComp;
            this.distSq = distSq;
        }
    }

    /**
     * Concurrent because the decay tasks read it from the scheduler thread while callers add and
     * remove entries.
     */
    private final Map<UUID, ActiveBoss> activeBosses = new ConcurrentHashMap<>();

    /**
     * {@code true} when {@code playerUuid} is currently showing exactly
     * {@code bossRef}'s HUD bar.
     */
    @Override
    public boolean isShowing(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef) {
        ActiveBoss active = activeBosses.get(playerUuid);
        return active != null && active.bossRef.equals(bossRef);
    }

    /**
     * Attach the boss-bar HUD to a player's component if no bar is currently
     * shown — or evict a farther foreign bar and retarget to this boss.
     *
     * @param distSq the squared distance to {@code bossRef}, measured by the
     *        caller; used only to pick the closer boss on retarget.
     */
    @Override
    public void show(@Nonnull UUID uuid, @Nonnull PlayerRef playerRef, @Nonnull Player playerComp,
                     @Nonnull Ref<EntityStore> bossRef,
                     @Nonnull DungeonFrameworkBossAsset.BossBarConfig config,
                     float currentHp, float maxHp, double distSq) {
        ActiveBoss current = activeBosses.get(uuid);
        if (current != null && current.bossRef.equals(bossRef)) {
            current.distSq = distSq;                    // refresh the live-distance snapshot
            return;
        }
        // Foreign boss shown: keep it when it is at least as close (or equidistant),
        // otherwise evict it and fall through to retarget to this (closer) boss.
        if (current != null && current.distSq <= distSq) return;
        if (current != null) {
            // Conditional removal, so an entry that another caller replaced in the meantime is not
            // dropped.
            activeBosses.remove(uuid, current);
            clearHud(current);
        }
        BossBarHud hud = new BossBarHud(playerRef, config, currentHp, maxHp);
        playerComp.getHudManager().addCustomHud(playerRef, hud);
        // Now that the HUD is mounted, push the initial bar values.
        hud.initialFlush();
        // The entry is stored only after the initial flush, so pushHealth cannot update a bar that
        // has not been populated yet.
        activeBosses.put(uuid, new ActiveBoss(bossRef, hud, playerRef, playerComp, distSq));
    }

    /** Hide one player's bar — only when they are still showing {@code bossRef}. */
    @Override
    public void hide(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef) {
        ActiveBoss active = activeBosses.get(playerUuid);
        if (active == null || !active.bossRef.equals(bossRef)) return;
        // Removes only if the entry is unchanged, so a bar retargeted in the meantime survives.
        if (!activeBosses.remove(playerUuid, active)) return;
        clearHud(active);
    }

    /** Hide every player's bar showing {@code bossRef} (compare-based removeIf). */
    @Override
    public void hideAllForBoss(@Nonnull Ref<EntityStore> bossRef) {
        // Clears each matching HUD while removing its entry, so no entry outlives its HUD.
        activeBosses.entrySet().removeIf(e -> {
            ActiveBoss active = e.getValue();
            if (!active.bossRef.equals(bossRef)) return false;
            clearHud(active);
            return true;
        });
    }

    /** Hide every bar {@code playerUuid} shows, unconditionally by player. */
    @Override
    public void hideAllForPlayer(@Nonnull UUID playerUuid) {
        ActiveBoss active = activeBosses.remove(playerUuid);
        if (active == null) return;
        clearHud(active);
    }

    @Override
    public void hideAll() {
        activeBosses.values().removeIf(active -> {
            clearHud(active);
            return true;
        });
    }

    /**
     * Refresh health for one player's bar and, while damage is pending, make
     * sure the decay task is running so the damaged-bar animation completes
     * even if combat stops.
     */
    @Override
    public void pushHealth(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef,
                           float currentHp, float maxHp) {
        ActiveBoss active = activeBosses.get(playerUuid);
        if (active == null || !active.bossRef.equals(bossRef)) return;
        active.hud.refreshHealth(currentHp, maxHp);
        // The decay task stops itself once no damage is pending, so each new hit starts it again
        // here.
        if (active.hud.hasPendingDamage()) {
            ensureDecayTaskRunning(playerUuid, active);
        }
    }

    /** Remove the {@code DungeonFramework_BossBar} HUD, ignoring failures. */
    private void clearHud(@Nonnull ActiveBoss active) {
        cancelDecay(active);
        try {
            active.playerComp.getHudManager().removeCustomHud(active.playerRef, BossBarHud.HUD_KEY);
        } catch (Exception ignored) {}
    }

    // Synchronized with the task's stop check, so a hit cannot land between that check and the stop.
    private synchronized void ensureDecayTaskRunning(@Nonnull UUID playerUuid, @Nonnull ActiveBoss active) {
        ScheduledFuture<?> f = active.decayFuture;
        // A cancelled or finished future counts as done, so a new task is started.
        if (f != null && !f.isDone()) return;
        active.decayFuture = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                ActiveBoss current = activeBosses.get(playerUuid);
                // Stops the task once its entry was hidden or replaced, so it never animates a bar
                // that is no longer mounted.
                if (current != active) { cancelDecay(active); return; }
                synchronized (this) {
                    if (!active.hud.hasPendingDamage()) { cancelDecay(active); return; }
                }
                active.hud.stepDamageDecay(System.currentTimeMillis());
            } catch (Exception ignored) {}
        }, DAMAGE_ANIM_INTERVAL_MS, DAMAGE_ANIM_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void cancelDecay(@Nonnull ActiveBoss active) {
        ScheduledFuture<?> f = active.decayFuture;
        // Cleared before cancelling, so ensureDecayTaskRunning starts a new task. cancel(false)
        // lets a step that is already running finish.
        active.decayFuture = null;
        if (f != null) f.cancel(false);
    }
}
