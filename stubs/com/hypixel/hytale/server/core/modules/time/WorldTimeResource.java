// Part of the stand-in for the game server API: a world's game clock (an Instant) and its moon phase.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class WorldTimeResource {
    public static final long SECONDS_PER_DAY = 86_400;
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>(WorldTimeResource::new);
    /** A new world's clock: day 1, 06:00. */
    private Instant gameTime = Instant.EPOCH.plusSeconds(6 * 3600);
    private int moonPhase;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() { return TYPE; }

    public Instant getGameTime() { return gameTime; }

    public void setGameTime(Instant gameTime, World world, Store<EntityStore> store) {
        this.gameTime = gameTime;
        int totalPhases = Math.max(1, world.getGameplayConfig().getWorldConfig().getTotalMoonPhases());
        moonPhase = (dateTime().getDayOfYear() - 1) % totalPhases;
    }

    /** The moon phase of the current day: (day of year - 1) modulo the world's TotalMoonPhases. */
    public int getMoonPhase() { return moonPhase; }

    public int getCurrentHour() { return dateTime().getHour(); }

    /** Whether the time of day, as a fraction of the day, is within [from, to]; from > to wraps past midnight. */
    public boolean isDayTimeWithinRange(double from, double to) {
        double dayTime = Math.floorMod(gameTime.getEpochSecond(), SECONDS_PER_DAY) / (double) SECONDS_PER_DAY;
        return from <= to ? dayTime >= from && dayTime <= to : dayTime >= from || dayTime <= to;
    }

    private LocalDateTime dateTime() {
        return LocalDateTime.ofInstant(gameTime, ZoneOffset.UTC);
    }
}
