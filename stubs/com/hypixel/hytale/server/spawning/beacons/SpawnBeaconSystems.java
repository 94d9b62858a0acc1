// Part of the stand-in for the game server API: the systems of spawn beacons.
package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import org.joml.Vector3d;

public final class SpawnBeaconSystems {
    private SpawnBeaconSystems() {
    }

    /**
     * A delayed beacon (InitialBeaconDelay) counts its delay down and loses it once the delay has passed. Any other
     * beacon with fewer live NPCs than its config's MaxCount makes one spawn attempt a tick: it spawns the config's
     * NPC at the beacon, or, when a solid block fills that spot or the role cannot be spawned, counts a failed attempt.
     */
    public static final class ControllerTick extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return LegacySpawnBeaconEntity.getComponentType();
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            InitialBeaconDelay delay = chunk.getComponent(index, InitialBeaconDelay.getComponentType());
            if (delay != null) {
                delay.setLoadTimeSpawnDelay(delay.getLoadTimeSpawnDelay() - dt);
                if (delay.getLoadTimeSpawnDelay() <= 0) commandBuffer.removeComponent(ref, InitialBeaconDelay.getComponentType());
                return;
            }
            LegacySpawnBeaconEntity beacon = chunk.getComponent(index, LegacySpawnBeaconEntity.getComponentType());
            BeaconSpawnConfig config = BeaconSpawnConfig.getAssetMap().getAsset(beacon.getSpawnConfigId());
            beacon.spawned.removeIf(npc -> !npc.isValid() || store.getComponent(npc, DeathComponent.getComponentType()) != null);
            if (config == null || beacon.spawned.size() >= config.getMaxCount()) return;
            Vector3d at = new Vector3d(chunk.getComponent(index, TransformComponent.getComponentType()).getPosition());
            if (isSolid(store, at)) {
                beacon.setSpawnAttempts(beacon.getSpawnAttempts() + 1);
                return;
            }
            commandBuffer.run(s -> {
                var npc = NPCPlugin.get().spawnNPC(s, config.getRole(), null, at, new Rotation3f());
                if (npc != null) beacon.spawned.add(npc.first());
                else beacon.setSpawnAttempts(beacon.getSpawnAttempts() + 1);
            });
        }

        private static boolean isSolid(Store<EntityStore> store, Vector3d at) {
            ChunkStore chunks = store.getExternalData().getWorld().getChunkStore();
            int x = (int) Math.floor(at.x), y = (int) Math.floor(at.y), z = (int) Math.floor(at.z);
            Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlock(x, y, z);
            BlockSection section = sectionRef == null ? null : chunks.getStore().getComponent(sectionRef, BlockSection.getComponentType());
            BlockType block = section == null ? null : BlockType.getAssetMap().getAsset(section.get(x, y, z));
            return block != null && block.getMaterial() == BlockMaterial.Solid;
        }
    }
}
