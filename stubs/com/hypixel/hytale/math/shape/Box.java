// Part of the stand-in for the game server API: an axis-aligned box between two corners.
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

public class Box {
    public final Vector3d min;
    public final Vector3d max;

    public Box(Vector3d min, Vector3d max) {
        this.min = min;
        this.max = max;
    }
}
