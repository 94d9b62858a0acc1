// Part of the stand-in for the game server API: the systems of spawn beacons.
package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class SpawnBeaconSystems {
    private SpawnBeaconSystems() {
    }

    /**
     * Counts down each delayed beacon's InitialBeaconDelay and removes it once the delay has passed. The spawning
     * itself (and so what makes an attempt fail) is not modelled: the host sets the failed attempts.
     */
    public static final class ControllerTick extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(LegacySpawnBeaconEntity.getComponentType(), InitialBeaconDelay.getComponentType());
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            InitialBeaconDelay delay = chunk.getComponent(index, InitialBeaconDelay.getComponentType());
            delay.setLoadTimeSpawnDelay(delay.getLoadTimeSpawnDelay() - dt);
            if (delay.getLoadTimeSpawnDelay() <= 0) {
                Ref<EntityStore> ref = chunk.getReferenceTo(index);
                commandBuffer.removeComponent(ref, InitialBeaconDelay.getComponentType());
            }
        }
    }
}
