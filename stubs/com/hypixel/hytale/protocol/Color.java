// Part of the stand-in for the game server API: an RGB colour.
package com.hypixel.hytale.protocol;

public record Color(byte r, byte g, byte b) {
}
