// Part of the stand-in for the game server API: what a block is made of, for collision.
package com.hypixel.hytale.protocol;

public enum BlockMaterial { Empty, Solid }
