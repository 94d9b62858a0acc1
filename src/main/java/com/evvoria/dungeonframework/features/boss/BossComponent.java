package com.evvoria.dungeonframework.features.boss;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marks an NPC as a configured boss and holds the encounter state the arena system needs: the
 * players who attacked it, its guards, and the arena timers.
 */
public final class BossComponent implements Component<EntityStore> {

    /**
     * Set once at registration. Setting it twice or reading it before it is set throws.
     */
    private static ComponentType<EntityStore, BossComponent> COMPONENT_TYPE;

    public static void setComponentType(@Nonnull ComponentType<EntityStore, BossComponent> componentType) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("BossComponent component type already set");
        }
        COMPONENT_TYPE = componentType;
    }

    @Nonnull
    public static ComponentType<EntityStore, BossComponent> getComponentType() {
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("BossComponent component type not set");
        }
        return COMPONENT_TYPE;
    }

    @Nonnull
    private final Set<UUID> attackers = ConcurrentHashMap.newKeySet();

    @Nonnull
    private final Set<UUID> guards = ConcurrentHashMap.newKeySet();

    // The id of the DungeonFrameworkBoss asset definition this entity spawned as; the arena system
    // looks the arena config up by it.
    @Nullable
    private String bossTypeId;

    /**
     * Zero means the arena has not been seen empty.
     */
    private long arenaEmptySinceMs;
    /**
     * Zero means the pack timer is not armed. The first check of a fight arms it a full interval
     * ahead.
     */
    private long nextHealthPackMs;
    // Throttles the per-boss arena scan (player lookups, guard checks) to a few times a second.
    private long nextArenaCheckMs;

    public BossComponent() {
    }

    public BossComponent(@Nullable String bossTypeId) {
        this.bossTypeId = bossTypeId;
    }

    // Copy constructor used by clone(); each copy gets its own sets.
    public BossComponent(@Nonnull BossComponent other) {
        this.bossTypeId = other.bossTypeId;
        this.attackers.addAll(other.attackers);
        this.arenaEmptySinceMs = other.arenaEmptySinceMs;
        this.nextHealthPackMs = other.nextHealthPackMs;
        this.nextArenaCheckMs = other.nextArenaCheckMs;
        this.guards.addAll(other.guards);
    }

    /** The config id of the DungeonFrameworkBossAsset definition this boss spawned as. */
    @Nullable
    public String getBossTypeId() {
        return bossTypeId;
    }

    public void addAttacker(@Nonnull UUID uuid) {
        this.attackers.add(uuid);
    }

    @Nonnull
    public Set<UUID> getAttackers() {
        // A read-only live view. Additions go through addAttacker, and no method here ever removes
        // an attacker.
        return Collections.unmodifiableSet(this.attackers);
    }

    public long getArenaEmptySinceMs() {
        return this.arenaEmptySinceMs;
    }

    public void setArenaEmptySinceMs(long arenaEmptySinceMs) {
        this.arenaEmptySinceMs = arenaEmptySinceMs;
    }

    public long getNextHealthPackMs() {
        return this.nextHealthPackMs;
    }

    public void setNextHealthPackMs(long nextHealthPackMs) {
        this.nextHealthPackMs = nextHealthPackMs;
    }

    public long getNextArenaCheckMs() {
        return this.nextArenaCheckMs;
    }

    public void setNextArenaCheckMs(long nextArenaCheckMs) {
        this.nextArenaCheckMs = nextArenaCheckMs;
    }

    public void addGuard(@Nonnull UUID uuid) {
        this.guards.add(uuid);
    }

    @Nonnull
    public Set<UUID> getGuards() {
        // A read-only live view. Guards are only added, never removed.
        return Collections.unmodifiableSet(this.guards);
    }

    /** Clears the arena-empty and health-pack timers. */
    public void clearArenaTimers() {
        // Leaves nextArenaCheckMs alone, so the check throttle keeps running.
        this.arenaEmptySinceMs = 0L;
        this.nextHealthPackMs = 0L;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        return new BossComponent(this);
    }

}
