// Part of the stand-in for the game server API: packs a filler cell's offset from its block's origin cell.
package com.hypixel.hytale.server.core.util;

public final class FillerBlockUtil {
    private static final int BITS = 10;
    private static final int MASK = (1 << BITS) - 1;

    private FillerBlockUtil() {
    }

    /** Signed offsets, 10 bits each; 0 is the origin cell itself. */
    public static int pack(int x, int y, int z) {
        return (x & MASK) | ((y & MASK) << BITS) | ((z & MASK) << (2 * BITS));
    }

    public static int unpackX(int filler) {
        return (filler << (32 - BITS)) >> (32 - BITS);
    }

    public static int unpackY(int filler) {
        return (filler << (32 - 2 * BITS)) >> (32 - BITS);
    }

    public static int unpackZ(int filler) {
        return (filler << (32 - 3 * BITS)) >> (32 - BITS);
    }
}
