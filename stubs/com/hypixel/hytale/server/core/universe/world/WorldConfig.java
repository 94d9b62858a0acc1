// Part of the stand-in for the game server API: a world's own settings (PvP, gameplay config, death override).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.asset.type.gameplay.MutableDeathConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public class WorldConfig {
    private final UUID uuid = UUID.randomUUID();
    private boolean pvpEnabled;
    private String gameplayConfig = "Default";
    private MutableDeathConfig deathConfigOverride;
    private int changeCount;
    private final Map<Class<?>, Object> pluginConfigs = new HashMap<>();

    public UUID getUuid() { return uuid; }
    public boolean isPvpEnabled() { return pvpEnabled; }
    public void setPvpEnabled(boolean pvpEnabled) { this.pvpEnabled = pvpEnabled; }
    public String getGameplayConfig() { return gameplayConfig; }
    public void setGameplayConfig(String gameplayConfig) { this.gameplayConfig = gameplayConfig; }
    public MutableDeathConfig getDeathConfigOverride() { return deathConfigOverride; }
    public void setDeathConfigOverride(MutableDeathConfig deathConfigOverride) { this.deathConfigOverride = deathConfigOverride; }

    /** Marks the config as needing a save. */
    public void markChanged() { changeCount++; }

    public int getChangeCount() { return changeCount; }

    @SuppressWarnings("unchecked")
    public <T> T getOrCreatePluginConfig(Class<T> type, Supplier<T> factory) {
        return (T) pluginConfigs.computeIfAbsent(type, t -> factory.get());
    }
}
