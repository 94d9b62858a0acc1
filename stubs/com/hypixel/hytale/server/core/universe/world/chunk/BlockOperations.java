// Part of the stand-in for the game server API: writes a block into a chunk section.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockOperations {
    private BlockOperations() {
    }

    /**
     * Sets the block at world coordinates inside the section; when the block id changes, the block
     * entity bound there is removed (RemoveReason.REMOVE). {@code settings} flags are accepted and not weighed.
     */
    public static boolean setBlock(ChunkStore chunkStore, Ref<ChunkStore> sectionRef, int x, int y, int z, int blockId,
                                   BlockType blockType, int rotation, int filler, int settings) {
        Store<ChunkStore> store = chunkStore.getStore();
        BlockSection section = store.getComponent(sectionRef, BlockSection.getComponentType());
        if (section == null) return false;
        int index = ChunkUtil.indexBlock(x, y, z);
        int previous = section.get(index);
        section.set(index, blockId, rotation, filler);
        if (previous != blockId) {
            BlockComponentSection components = store.getComponent(sectionRef, BlockComponentSection.getComponentType());
            if (components != null) {
                components.putBlockHolder(index, null);
                Ref<ChunkStore> blockRef = components.getBlockReference(index);
                if (blockRef != null && blockRef.isValid()) store.removeEntity(blockRef, RemoveReason.REMOVE);
            }
        }
        return true;
    }
}
