// Part of the stand-in for the game server API: where an NPC's body is asked to move this tick, as a fraction of its max speed per axis.
package com.hypixel.hytale.server.npc.movement;

import org.joml.Vector3d;

public class Steering {
    private final Vector3d translation = new Vector3d();

    public Vector3d getTranslation() { return translation; }

    public void setTranslation(double x, double y, double z) {
        translation.set(x, y, z);
    }

    public void clearTranslation() {
        translation.zero();
    }
}
