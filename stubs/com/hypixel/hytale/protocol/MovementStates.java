// Part of the stand-in for the game server API: how an entity is moving, as flags.
package com.hypixel.hytale.protocol;

public class MovementStates {
    public boolean idle;
    public boolean walking;
    public boolean running;
    public boolean flying;
    public boolean gliding;
}
