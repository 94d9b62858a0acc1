// Part of the stand-in for the game server API: angle helpers for movement (radians; yaw 0 faces +Z, turning toward +X).
package com.hypixel.hytale.server.core.modules.physics.util;

public final class PhysicsMath {
    private PhysicsMath() {
    }

    /** The yaw that faces along the direction (dx, dz). */
    public static float headingFromDirection(double dx, double dz) {
        return (float) Math.atan2(dx, dz);
    }

    /** The same turn within [-PI, PI). */
    public static float normalizeTurnAngle(float angle) {
        double turn = (angle + Math.PI) % (2 * Math.PI);
        if (turn < 0) turn += 2 * Math.PI;
        return (float) (turn - Math.PI);
    }
}
