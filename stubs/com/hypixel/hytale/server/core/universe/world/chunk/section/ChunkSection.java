// Part of the stand-in for the game server API: the section coordinates of a chunk-section entity.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ChunkSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(ChunkSection.class, "ChunkSection", null, null);
    private final int x;
    private final int y;
    private final int z;

    public ChunkSection(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static ComponentType<ChunkStore, ChunkSection> getComponentType() { return TYPE; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override
    public ChunkSection clone() { return new ChunkSection(x, y, z); }
}
