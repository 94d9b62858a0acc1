// Part of the stand-in for the game server API: dispatched when a player's client is ready in a world.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerReadyEvent implements IEvent<String> {
    private final Player player;
    private final Ref<EntityStore> playerRef;

    public PlayerReadyEvent(Player player, Ref<EntityStore> playerRef) {
        this.player = player;
        this.playerRef = playerRef;
    }

    public Player getPlayer() { return player; }

    /** The player's entity. */
    public Ref<EntityStore> getPlayerRef() { return playerRef; }
}
