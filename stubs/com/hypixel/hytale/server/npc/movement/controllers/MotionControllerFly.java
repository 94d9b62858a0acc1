// Part of the stand-in for the game server API: the motion controller of a flying NPC (never on the ground).
package com.hypixel.hytale.server.npc.movement.controllers;

public class MotionControllerFly extends MotionControllerBase {
    public MotionControllerFly(double maxSpeed, double maxBodyRotationSpeed) {
        super(maxSpeed, maxBodyRotationSpeed);
    }

    @Override
    public boolean onGround() { return false; }

    @Override
    protected boolean movesVertically() { return true; }
}
