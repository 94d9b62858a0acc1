// Part of the stand-in for the game server API: the packet that shows a particle system.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Packet;

import org.joml.Vector3d;

public record SpawnParticleSystem(String particleSystemId, Vector3d position, float yaw, float scale, Color color) implements Packet {
}
