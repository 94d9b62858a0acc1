// Part of the stand-in for the game server API: tells a client its player no longer rides an NPC.
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.Packet;

public record DismountNPC() implements Packet {
}
