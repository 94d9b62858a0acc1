// Part of the stand-in for the game server API: sends a client the movement settings its player now has.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.Packet;

public record UpdateMovementSettings(String movementConfigId, GameMode gameMode) implements Packet {
}
