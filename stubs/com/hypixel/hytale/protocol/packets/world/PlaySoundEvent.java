// Part of the stand-in for the game server API: the packet that plays a sound, at a position or (position null) for the player alone.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.SoundCategory;

import org.joml.Vector3d;

public record PlaySoundEvent(int soundEventIndex, SoundCategory category, Vector3d position) implements Packet {
}
