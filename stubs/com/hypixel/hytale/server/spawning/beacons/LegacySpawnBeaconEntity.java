// Part of the stand-in for the game server API: a spawn beacon: the spawn config it spawns from, its failed spawn attempts and the NPCs it spawned.
package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

public class LegacySpawnBeaconEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, LegacySpawnBeaconEntity> TYPE =
            EntityStore.REGISTRY.registerComponent(LegacySpawnBeaconEntity.class, "LegacySpawnBeacon", null, null);

    static {
        EntityStore.REGISTRY.registerSystem(new SpawnBeaconSystems.ControllerTick());
    }

    private final String spawnConfigId;
    private int spawnAttempts;
    final List<Ref<EntityStore>> spawned = new ArrayList<>();

    public LegacySpawnBeaconEntity(String spawnConfigId) {
        this.spawnConfigId = spawnConfigId;
    }

    public static ComponentType<EntityStore, LegacySpawnBeaconEntity> getComponentType() { return TYPE; }

    /** Host: places a spawn beacon of the spawn config {@code spawnConfigId} (NPC/Spawn/Beacons) at {@code position}. */
    public static Ref<EntityStore> place(Store<EntityStore> store, String spawnConfigId, Vector3d position) {
        if (BeaconSpawnConfig.getAssetMap().getAsset(spawnConfigId) == null) throw new IllegalArgumentException("Unknown beacon spawn config " + spawnConfigId);
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(TYPE, new LegacySpawnBeaconEntity(spawnConfigId));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f()));
        holder.addComponent(NetworkId.getComponentType(), new NetworkId());
        return store.addEntity(holder, AddReason.SPAWN);
    }

    public String getSpawnConfigId() { return spawnConfigId; }
    /** The spawn attempts that failed since the count was last reset. */
    public int getSpawnAttempts() { return spawnAttempts; }
    public void setSpawnAttempts(int spawnAttempts) { this.spawnAttempts = spawnAttempts; }

    @Override
    public LegacySpawnBeaconEntity clone() {
        LegacySpawnBeaconEntity copy = new LegacySpawnBeaconEntity(spawnConfigId);
        copy.spawnAttempts = spawnAttempts;
        copy.spawned.addAll(spawned);
        return copy;
    }
}
