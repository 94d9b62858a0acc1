package com.evvoria.dungeonframework.features.boss.hud;

import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Per-player boss bar operations, routed by BossBarRouter to one implementation at a time. Each
 * player is keyed by UUID, and hides are conditional on the bar still belonging to the given boss,
 * so a stale hide for one boss leaves another boss's bar alone.
 */
public interface BossBarService {

    /** Whether {@code playerUuid} is currently showing {@code bossRef}. */
    boolean isShowing(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef);

    /** Show {@code bossRef} to {@code playerUuid}. */
    void show(@Nonnull UUID playerUuid, @Nonnull PlayerRef playerRef, @Nonnull Player playerComp,
              @Nonnull Ref<EntityStore> bossRef, @Nonnull DungeonFrameworkBossAsset.BossBarConfig config,
              float currentHp, float maxHp, double distSq);

    /** Hide {@code playerUuid}'s bar when it still belongs to {@code bossRef}. */
    void hide(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef);

    /** Hide every player's bar showing {@code bossRef}. */
    void hideAllForBoss(@Nonnull Ref<EntityStore> bossRef);

    /** Hide every bar {@code playerUuid} shows. */
    void hideAllForPlayer(@Nonnull UUID playerUuid);

    /** Hide every bar on every player. */
    void hideAll();

    /** Push a fresh health snapshot to {@code playerUuid}'s bar when it shows {@code bossRef}. */
    void pushHealth(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef,
                    float currentHp, float maxHp);
}
