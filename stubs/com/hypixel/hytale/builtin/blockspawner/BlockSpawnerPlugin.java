// Part of the stand-in for the game server API: block spawners turn into a block drawn from their table when added.
package com.hypixel.hytale.builtin.blockspawner;

import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.ThreadLocalRandom;

public final class BlockSpawnerPlugin {
    private static final BlockSpawnerPlugin INSTANCE = new BlockSpawnerPlugin();

    private BlockSpawnerPlugin() {
        BlockModule.get();
        BlockSpawner.getComponentType();
        ChunkStore.REGISTRY.registerSystem(new BlockSpawnerSystem());
    }

    public static BlockSpawnerPlugin get() { return INSTANCE; }

    /** Replaces a newly added spawner's block with one drawn from its table (keeping the rotation); an unknown table leaves it. */
    public static class BlockSpawnerSystem extends RefSystem<ChunkStore> {
        @Override
        public Query<ChunkStore> getQuery() {
            return Query.and(BlockSpawner.getComponentType(), BlockModule.BlockStateInfo.getComponentType());
        }

        @Override
        public void onEntityAdded(Ref<ChunkStore> ref, AddReason reason, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
            BlockSpawner spawner = store.getComponent(ref, BlockSpawner.getComponentType());
            BlockSpawnerTable table = BlockSpawnerTable.getAssetMap().getAsset(spawner.getBlockSpawnerId());
            String blockId = table == null ? null : table.pick(ThreadLocalRandom.current());
            BlockType blockType = blockId == null ? null : BlockType.getAssetMap().getAsset(blockId);
            if (blockType == null) return;
            BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
            Ref<ChunkStore> sectionRef = info.getSectionRef();
            commandBuffer.run(s -> {
                ChunkSection section = s.getComponent(sectionRef, ChunkSection.getComponentType());
                BlockSection blocks = s.getComponent(sectionRef, BlockSection.getComponentType());
                if (section == null || blocks == null) return;
                int index = info.getIndex();
                int x = ChunkUtil.worldCoordFromLocalCoord(section.getX(), ChunkUtil.xFromIndex(index));
                int y = ChunkUtil.worldCoordFromLocalCoord(section.getY(), ChunkUtil.yFromIndex(index));
                int z = ChunkUtil.worldCoordFromLocalCoord(section.getZ(), ChunkUtil.zFromIndex(index));
                BlockOperations.setBlock(s.getExternalData(), sectionRef, x, y, z, BlockType.getAssetMap().getIndex(blockId), blockType,
                        blocks.getRotationIndex(x, y, z), 0, 0);
            });
        }

        @Override
        public void onEntityRemove(Ref<ChunkStore> ref, RemoveReason reason, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
        }
    }
}
