// Part of the stand-in for the game server API: dispatched when a world is added to the universe.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.World;

public class AddWorldEvent implements IEvent<String> {
    private final World world;

    public AddWorldEvent(World world) { this.world = world; }

    public World getWorld() { return world; }
}
