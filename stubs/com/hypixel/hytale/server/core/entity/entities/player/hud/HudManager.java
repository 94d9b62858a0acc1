// Part of the stand-in for the game server API: a player's custom HUDs; shows and hides built-in HUD parts.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.protocol.packets.interface_.HudComponent;
import com.hypixel.hytale.protocol.packets.interface_.HudComponentsVisibility;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HudManager {
    private final Map<String, CustomUIHud> customHuds = new LinkedHashMap<>();

    public synchronized void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        customHuds.put(hud.getKey(), hud);
        hud.show();
    }

    /** @throws IllegalArgumentException when no HUD is shown under {@code key} */
    public synchronized void removeCustomHud(PlayerRef playerRef, String key) {
        if (customHuds.remove(key) == null) throw new IllegalArgumentException("No custom HUD " + key);
        playerRef.getPacketHandler().write(new CustomHud(key, true, true, new com.hypixel.hytale.protocol.packets.interface_.CustomUICommand[0]));
    }

    public synchronized CustomUIHud getCustomHud(String key) { return customHuds.get(key); }

    public synchronized void hideHudComponents(PlayerRef playerRef, HudComponent... components) {
        playerRef.getPacketHandler().write(new HudComponentsVisibility(false, List.of(components)));
    }

    public synchronized void showHudComponents(PlayerRef playerRef, HudComponent... components) {
        playerRef.getPacketHandler().write(new HudComponentsVisibility(true, List.of(components)));
    }
}
