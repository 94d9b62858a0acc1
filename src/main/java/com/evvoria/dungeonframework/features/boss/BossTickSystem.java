/*
 * Each run reads the boss's health once, then walks the online players that share the boss's store
 * and hands each one to BossBarService together with its squared distance. Throttle timestamps
 * live in lastTickByBoss, keyed by boss ref, and entries are removed from that map only in
 * onBossRemoved.
 */
package com.evvoria.dungeonframework.features.boss;

import com.evvoria.dungeonframework.features.boss.hud.BossBarService;
import com.evvoria.dungeonframework.utils.EntityUtils;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Per-tick driver for boss bars. Throttles to {@link #INTERVAL_MS} per boss and
 * shows, hides or updates the bar for players in the boss's world by distance.
 */
public final class BossTickSystem extends EntityTickingSystem<EntityStore> {

    private static final long INTERVAL_MS = 200L;

    private final BossBarService bossBars;
    private final ComponentType<EntityStore, BossComponent> bossType =
        BossComponent.getComponentType();
    /**
     * Concurrent map from boss ref to the wall-clock millis of its last processed tick.
     */
    private final Map<Ref<EntityStore>, Long> lastTickByBoss = new ConcurrentHashMap<>();

    public BossTickSystem(@Nonnull BossBarService bossBars) {
        this.bossBars = bossBars;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // The transform is required because the boss's position drives every distance check.
        return Query.and(bossType, TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> bossRef = chunk.getReferenceTo(index);
        if (!bossRef.isValid()) return;

        long now = System.currentTimeMillis();
        // A boss with no entry reads 0, so its first tick always runs. Example: last run at 1000
        // ms and now 1150 gives 150 < 200, so it returns; at 1200 the difference is 200, so it
        // runs and stamps 1200.
        long last = lastTickByBoss.getOrDefault(bossRef, 0L);
        if (now - last < INTERVAL_MS) return;
        // The stamp is written before the asset and bar checks, so a boss without a bar also
        // re-checks only once per interval.
        lastTickByBoss.put(bossRef, now);

        BossComponent boss = chunk.getComponent(index, bossType);
        if (boss == null) return;

        DungeonFrameworkBossAsset asset = DungeonFrameworkBossAsset.getAssetMap()
            .getAsset(boss.getBossTypeId());
        if (asset == null) return;

        DungeonFrameworkBossAsset.BossBarConfig cfg = asset.getBossBar();
        if (cfg == null) return; // no boss bar configured

        TransformComponent bossTc = chunk.getComponent(index, TransformComponent.getComponentType());
        if (bossTc == null) return;
        Vector3d bossPos = bossTc.getPosition();

        float currentHp = 0f;
        // A current health of 0 and a maximum of 1 are passed when the boss has no stat map or
        // health stat, which keeps the maximum non-zero.
        float maxHp = 1f;
        EntityStatMap statMap = store.getComponent(bossRef, EntityStatMap.getComponentType());
        if (statMap != null) {
            EntityStatValue hp = statMap.get(DefaultEntityStatTypes.getHealth());
            if (hp != null) {
                currentHp = hp.get();
                maxHp = hp.getMax();
            }
        }

        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            Ref<EntityStore> pRef = playerRef.getReference();
            if (pRef == null || !pRef.isValid()) continue;
            // The identity check against the boss's store keeps players in other worlds out.
            if (pRef.getStore() != store) continue;

            Player playerComp = store.getComponent(pRef, Player.getComponentType());
            if (playerComp == null) continue;
            TransformComponent ptc =
                store.getComponent(pRef, TransformComponent.getComponentType());
            if (ptc == null) continue;
            UUID uuid = EntityUtils.getUuid(playerRef);
            if (uuid == null) continue;

            Vector3d pPos = ptc.getPosition();
            double dx = pPos.x - bossPos.x, dy = pPos.y - bossPos.y, dz = pPos.z - bossPos.z;
            // Squared distance is compared with squared radii, which avoids a square root per
            // player.
            double distSq = dx * dx + dy * dy + dz * dz;

            boolean showing = bossBars.isShowing(uuid, bossRef);
            // The two radii form a dead band. With the defaults of 75 and 80, a bar appears at
            // distSq up to 5625 and disappears only above 6400. A player at distance 78 (distSq
            // 6084) keeps an already shown bar updating but does not get a hidden one.
            if (!showing && distSq <= cfg.getShowRadiusSq()) {
                bossBars.show(uuid, playerRef, playerComp, bossRef, cfg, currentHp, maxHp, distSq);
            } else if (showing && distSq > cfg.getHideRadiusSq()) {
                bossBars.hide(uuid, bossRef);
            } else if (showing) {
                bossBars.pushHealth(uuid, bossRef, currentHp, maxHp);
            }
        }
    }

    /** Drops the per-boss throttle entry. */
    public void onBossRemoved(@Nonnull Ref<EntityStore> bossRef) {
        lastTickByBoss.remove(bossRef);
    }
}
