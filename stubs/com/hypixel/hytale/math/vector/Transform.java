// Part of the stand-in for the game server API: a position with a rotation.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public class Transform {
    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() { return position; }
    public Rotation3f getRotation() { return rotation; }
}
