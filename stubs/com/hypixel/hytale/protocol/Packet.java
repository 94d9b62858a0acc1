// Part of the stand-in for the game server API: something the server sends a client.
package com.hypixel.hytale.protocol;

public interface Packet {
}
