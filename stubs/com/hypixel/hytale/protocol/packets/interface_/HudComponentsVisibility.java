// Part of the stand-in for the game server API: the packet that shows or hides built-in HUD parts.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

import java.util.List;

public record HudComponentsVisibility(boolean visible, List<HudComponent> components) implements Packet {
}
