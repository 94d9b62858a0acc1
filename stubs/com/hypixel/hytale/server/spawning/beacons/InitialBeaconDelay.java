// Part of the stand-in for the game server API: keeps a spawn beacon from spawning until its delay has passed.
package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InitialBeaconDelay implements Component<EntityStore> {
    private static final ComponentType<EntityStore, InitialBeaconDelay> TYPE =
            EntityStore.REGISTRY.registerComponent(InitialBeaconDelay.class, "InitialBeaconDelay", null, InitialBeaconDelay::new);
    private double loadTimeSpawnDelay;

    public InitialBeaconDelay() {
    }

    public static ComponentType<EntityStore, InitialBeaconDelay> getComponentType() { return TYPE; }

    /** Seconds left before the beacon may spawn again. */
    public double getLoadTimeSpawnDelay() { return loadTimeSpawnDelay; }
    public void setLoadTimeSpawnDelay(double seconds) { this.loadTimeSpawnDelay = seconds; }

    @Override
    public InitialBeaconDelay clone() {
        InitialBeaconDelay copy = new InitialBeaconDelay();
        copy.loadTimeSpawnDelay = loadTimeSpawnDelay;
        return copy;
    }
}
