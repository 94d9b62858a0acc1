// Part of the stand-in for the game server API: what a portal world is: its portal type, limits, entries, spawn and timer.
package com.hypixel.hytale.builtin.portals.resources;

import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.builtin.portals.integrations.PortalRemovalCondition;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PortalWorld {
    private static final ResourceType<EntityStore, PortalWorld> TYPE = new ResourceType<>(PortalWorld::new);
    private PortalType portalType;
    private int timeLimitSeconds;
    private GameplayConfig gameplayConfig;
    private int allowedEntryCount;
    private final Map<UUID, Integer> entries = new HashMap<>();
    private Transform spawnPoint;
    private boolean timerStarted;
    private double remainingSeconds;

    public static ResourceType<EntityStore, PortalWorld> getResourceType() { return TYPE; }

    /** Whether the world is a portal world (init has run). */
    public boolean exists() { return portalType != null; }

    /**
     * Makes the world a portal world of {@code portalType}: its limits, its removal condition (which replaces
     * the world's others) and its gameplay config. Entry counts start again; a running timer keeps running.
     */
    public void init(World world, PortalType portalType, int timeLimitSeconds, PortalRemovalCondition removal,
                     GameplayConfig gameplayConfig, int allowedEntryCount) {
        this.portalType = portalType;
        this.timeLimitSeconds = timeLimitSeconds;
        this.gameplayConfig = gameplayConfig;
        this.allowedEntryCount = allowedEntryCount;
        entries.clear();
        if (!timerStarted) remainingSeconds = timeLimitSeconds;
        InstanceWorldConfig.ensureAndGet(world.getWorldConfig()).setRemovalConditions(new RemovalCondition[]{removal});
        if (gameplayConfig != null) world.getWorldConfig().setGameplayConfig(gameplayConfig.getId());
    }

    public PortalType getPortalType() { return portalType; }
    public GameplayConfig getGameplayConfig() { return gameplayConfig; }
    public boolean hasTimeLimit() { return timeLimitSeconds > 0; }
    public int getTimeLimitSeconds() { return timeLimitSeconds; }
    /** 0 or less: any number of entries. */
    public int getAllowedEntryCount() { return allowedEntryCount; }

    public int getEntryCount(UUID playerUuid) { return entries.getOrDefault(playerUuid, 0); }
    public void recordEntry(UUID playerUuid) { entries.merge(playerUuid, 1, Integer::sum); }

    /** Where players arrive, or null. */
    public Transform getSpawnPoint() { return spawnPoint; }
    public void setSpawnPoint(Transform spawnPoint) { this.spawnPoint = spawnPoint; }

    /** Seconds left before the world closes; the whole limit until the timer starts. */
    public double getRemainingSeconds(World world) { return timerStarted ? remainingSeconds : timeLimitSeconds; }
    public void setRemainingSeconds(double remainingSeconds) { this.remainingSeconds = remainingSeconds; }
    public boolean isTimerStarted() { return timerStarted; }

    /** Host: the timer runs from the first entry on. */
    public void startTimer() { timerStarted = true; }
}
