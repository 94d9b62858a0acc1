package com.evvoria.dungeonframework.features.boss.hud;

import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Routes every call to either the native or the HUD facade. The native/HUD setting is re-read on
 * every call, so a changed setting takes effect on the next call.
 */
public final class BossBarRouter implements BossBarService {

    private final BossBarService nativeBars;
    private final BossBarService hudBars;
    private final BooleanSupplier useNative;

    @Nullable
    private BossBarService active;

    public BossBarRouter(@Nonnull BossBarService nativeBars,
                         @Nonnull BossBarService hudBars,
                         @Nonnull BooleanSupplier useNative) {
        this.nativeBars = nativeBars;
        this.hudBars = hudBars;
        this.useNative = useNative;
    }

    /**
     * Resolve the wanted facade for the current native/HUD setting; if it
     * changed since the last call, tear down every boss bar on the previous
     * facade first so a live-switch leaves no stale bars. Returns the
     * now-active facade. Synchronized so two simultaneous switches do not
     * both run the teardown.
     */
    @Nonnull
    private synchronized BossBarService active() {
        // The public calls hold the same lock, so no call reaches a facade after its teardown.
        BossBarService wanted = useNative.getAsBoolean() ? nativeBars : hudBars;
        if (active != wanted) {
            // The previous facade is emptied before the switch, so no player keeps a bar from a
            // facade that will no longer receive updates or hides.
            if (active != null) active.hideAll();
            active = wanted;
        }
        return wanted;
    }

    @Override
    public synchronized boolean isShowing(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef) {
        return active().isShowing(playerUuid, bossRef);
    }

    @Override
    public synchronized void show(@Nonnull UUID playerUuid, @Nonnull PlayerRef playerRef, @Nonnull Player playerComp,
                     @Nonnull Ref<EntityStore> bossRef, @Nonnull DungeonFrameworkBossAsset.BossBarConfig config,
                     float currentHp, float maxHp, double distSq) {
        active().show(playerUuid, playerRef, playerComp, bossRef, config, currentHp, maxHp, distSq);
    }

    @Override
    public synchronized void hide(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef) {
        active().hide(playerUuid, bossRef);
    }

    @Override
    public synchronized void hideAllForBoss(@Nonnull Ref<EntityStore> bossRef) {
        active().hideAllForBoss(bossRef);
    }

    @Override
    public synchronized void hideAllForPlayer(@Nonnull UUID playerUuid) {
        active().hideAllForPlayer(playerUuid);
    }

    @Override
    public synchronized void hideAll() {
        // If the setting just changed, active() has already hidden the old facade's bars, so this
        // clears both facades.
        active().hideAll();
    }

    @Override
    public synchronized void pushHealth(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef,
                           float currentHp, float maxHp) {
        active().pushHealth(playerUuid, bossRef, currentHp, maxHp);
    }
}
