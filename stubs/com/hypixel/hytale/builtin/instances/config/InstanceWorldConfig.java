// Part of the stand-in for the game server API: an instance world's own settings: removal conditions and where it was opened from.
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

public class InstanceWorldConfig {
    private RemovalCondition[] removalConditions = new RemovalCondition[0];
    private String returnWorld;

    public static InstanceWorldConfig ensureAndGet(WorldConfig worldConfig) {
        return worldConfig.getOrCreatePluginConfig(InstanceWorldConfig.class, InstanceWorldConfig::new);
    }

    public RemovalCondition[] getRemovalConditions() { return removalConditions; }
    public void setRemovalConditions(RemovalCondition[] removalConditions) { this.removalConditions = removalConditions; }

    /** The name of the world the instance was entered from, or null. */
    public String getReturnWorld() { return returnWorld; }
    public void setReturnWorld(String returnWorld) { this.returnWorld = returnWorld; }
}
