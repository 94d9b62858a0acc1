// Part of the stand-in for the game server API: how an NPC turns its steering into movement.
package com.hypixel.hytale.server.npc.movement.controllers;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.Steering;

public interface MotionController {
    /** Moves the NPC {@code ref} for {@code dt} seconds as {@code steering} asks. */
    void steer(Ref<EntityStore> ref, Steering steering, float dt, ComponentAccessor<EntityStore> accessor);
}
