// Part of the stand-in for the game server API: a plugin's HUD element; built when shown, changed with update().
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String key;

    protected CustomUIHud(PlayerRef playerRef, String key) {
        this.playerRef = playerRef;
        this.key = key;
    }

    public PlayerRef getPlayerRef() { return playerRef; }
    public String getKey() { return key; }

    protected abstract void build(UICommandBuilder builder);

    /** Builds the HUD and sends it to the player. */
    public void show() {
        UICommandBuilder builder = new UICommandBuilder();
        build(builder);
        playerRef.getPacketHandler().write(new CustomHud(key, false, true, builder.getCommands()));
    }

    public void update(boolean clear, UICommandBuilder builder) {
        playerRef.getPacketHandler().write(new CustomHud(key, false, clear, builder.getCommands()));
    }
}
