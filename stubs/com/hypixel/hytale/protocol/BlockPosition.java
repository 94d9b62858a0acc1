// Part of the stand-in for the game server API: a block position as sent by a client.
package com.hypixel.hytale.protocol;

public class BlockPosition {
    public int x;
    public int y;
    public int z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
