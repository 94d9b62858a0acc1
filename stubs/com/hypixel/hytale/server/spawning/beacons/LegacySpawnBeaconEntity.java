// Part of the stand-in for the game server API: a spawn beacon: the spawn config it spawns from and its failed spawn attempts.
package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class LegacySpawnBeaconEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, LegacySpawnBeaconEntity> TYPE =
            EntityStore.REGISTRY.registerComponent(LegacySpawnBeaconEntity.class, "LegacySpawnBeacon", null, null);

    static {
        EntityStore.REGISTRY.registerSystem(new SpawnBeaconSystems.ControllerTick());
    }

    private final String spawnConfigId;
    private int spawnAttempts;

    public LegacySpawnBeaconEntity(String spawnConfigId) {
        this.spawnConfigId = spawnConfigId;
    }

    public static ComponentType<EntityStore, LegacySpawnBeaconEntity> getComponentType() { return TYPE; }

    public String getSpawnConfigId() { return spawnConfigId; }
    /** The spawn attempts that failed since the count was last reset. */
    public int getSpawnAttempts() { return spawnAttempts; }
    public void setSpawnAttempts(int spawnAttempts) { this.spawnAttempts = spawnAttempts; }

    @Override
    public LegacySpawnBeaconEntity clone() {
        LegacySpawnBeaconEntity copy = new LegacySpawnBeaconEntity(spawnConfigId);
        copy.spawnAttempts = spawnAttempts;
        return copy;
    }
}
