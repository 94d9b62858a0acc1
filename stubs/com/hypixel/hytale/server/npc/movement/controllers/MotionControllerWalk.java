// Part of the stand-in for the game server API: the motion controller of a walking NPC (always on the ground).
package com.hypixel.hytale.server.npc.movement.controllers;

public class MotionControllerWalk extends MotionControllerBase {
    public MotionControllerWalk(double maxSpeed, double maxBodyRotationSpeed) {
        super(maxSpeed, maxBodyRotationSpeed);
    }

    @Override
    public boolean onGround() { return true; }

    @Override
    protected boolean movesVertically() { return false; }
}
