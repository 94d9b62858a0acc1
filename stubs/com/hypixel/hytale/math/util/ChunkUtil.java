// Part of the stand-in for the game server API: block coordinates within 32x32x32 chunk sections.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    public static final int BITS = 5;
    public static final int SIZE = 1 << BITS;
    public static final int MASK = SIZE - 1;
    public static final int SIZE_BLOCKS = SIZE * SIZE * SIZE;

    private ChunkUtil() {
    }

    /** The section coordinate holding block coordinate {@code block}. */
    public static int chunkCoordinate(int block) {
        return block >> BITS;
    }

    /** The index within its section of the block at world (or local) coordinates. */
    public static int indexBlock(int x, int y, int z) {
        return ((y & MASK) << (2 * BITS)) | ((z & MASK) << BITS) | (x & MASK);
    }

    public static int xFromIndex(int index) {
        return index & MASK;
    }

    public static int zFromIndex(int index) {
        return (index >> BITS) & MASK;
    }

    public static int yFromIndex(int index) {
        return (index >> (2 * BITS)) & MASK;
    }

    public static int worldCoordFromLocalCoord(int sectionCoord, int localCoord) {
        return (sectionCoord << BITS) | (localCoord & MASK);
    }
}
