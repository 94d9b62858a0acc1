// Part of the stand-in for the game server API: math helpers.
package com.hypixel.hytale.math.util;

public final class MathUtil {
    private MathUtil() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
