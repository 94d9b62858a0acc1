// Part of the stand-in for the game server API: the block ids, rotations and filler offsets of one chunk section.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(BlockSection.class, "BlockSection", null, BlockSection::new);
    private final int[] ids = new int[ChunkUtil.SIZE_BLOCKS];
    private final byte[] rotations = new byte[ChunkUtil.SIZE_BLOCKS];
    private final int[] fillers = new int[ChunkUtil.SIZE_BLOCKS];

    public static ComponentType<ChunkStore, BlockSection> getComponentType() { return TYPE; }

    /** The block id at world coordinates inside this section (0 is Empty). */
    public int get(int x, int y, int z) { return ids[ChunkUtil.indexBlock(x, y, z)]; }
    public int getRotationIndex(int x, int y, int z) { return rotations[ChunkUtil.indexBlock(x, y, z)]; }
    public int getFiller(int x, int y, int z) { return fillers[ChunkUtil.indexBlock(x, y, z)]; }

    public int get(int index) { return ids[index]; }

    /** Host: writes one block by its index within the section. */
    public void set(int index, int blockId, int rotation, int filler) {
        ids[index] = blockId;
        rotations[index] = (byte) rotation;
        fillers[index] = filler;
    }

    @Override
    public BlockSection clone() {
        BlockSection copy = new BlockSection();
        System.arraycopy(ids, 0, copy.ids, 0, ids.length);
        System.arraycopy(rotations, 0, copy.rotations, 0, rotations.length);
        System.arraycopy(fillers, 0, copy.fillers, 0, fillers.length);
        return copy;
    }
}
