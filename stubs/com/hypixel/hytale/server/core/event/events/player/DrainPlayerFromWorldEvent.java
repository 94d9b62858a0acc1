// Part of the stand-in for the game server API: dispatched, keyed by the world's name, when a player is drained from a world that closes.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DrainPlayerFromWorldEvent implements IEvent<String> {
    private final Holder<EntityStore> holder;
    private final World world;
    private final boolean removalExceptional;

    public DrainPlayerFromWorldEvent(Holder<EntityStore> holder, World world, boolean removalExceptional) {
        this.holder = holder;
        this.world = world;
        this.removalExceptional = removalExceptional;
    }

    /** The player's components, as they leave the world. */
    public Holder<EntityStore> getHolder() { return holder; }
    public World getWorld() { return world; }
    /** True when the player was taken out by an error or a disconnect, not by moving on. */
    public boolean isRemovalExceptional() { return removalExceptional; }
}
