// Part of the stand-in for the game server API: the built-in parts of the HUD.
package com.hypixel.hytale.protocol.packets.interface_;

public enum HudComponent { PortalPanel, Hotbar, Health, Chat, Compass, ObjectivePanel }
