// Part of the stand-in for the game server API: a block's rotation (yaw, pitch, roll) by its rotation index.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public record RotationTuple(Rotation yaw, Rotation pitch, Rotation roll) {
    private static final RotationTuple[] BY_INDEX = new RotationTuple[64];

    static {
        Rotation[] values = Rotation.values();
        for (int i = 0; i < BY_INDEX.length; i++) BY_INDEX[i] = new RotationTuple(values[i & 3], values[(i >> 2) & 3], values[(i >> 4) & 3]);
    }

    /** Index bits: yaw 0-1, pitch 2-3, roll 4-5. */
    public static RotationTuple get(int index) {
        return BY_INDEX[index & 63];
    }
}
