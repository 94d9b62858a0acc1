// Part of the stand-in for the game server API: pitch, yaw and roll in radians.
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    public static final Rotation3f ZERO = new Rotation3f();
    private float x;
    private float y;
    private float z;

    public Rotation3f() {
    }

    public Rotation3f(float pitch, float yaw, float roll) {
        this.x = pitch;
        this.y = yaw;
        this.z = roll;
    }

    public Rotation3f(Rotation3f other) {
        this(other.x, other.y, other.z);
    }

    public float x() { return x; }
    public float y() { return y; }
    public float z() { return z; }
    public void setX(float x) { this.x = x; }
    public void setY(float y) { this.y = y; }
    public void setZ(float z) { this.z = z; }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
