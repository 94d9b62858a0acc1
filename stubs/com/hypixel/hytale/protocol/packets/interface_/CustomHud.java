// Part of the stand-in for the game server API: the packet that shows, updates or removes a custom HUD.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

public record CustomHud(String key, boolean remove, boolean clear, CustomUICommand[] commands) implements Packet {
}
