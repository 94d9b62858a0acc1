// Part of the stand-in for the game server API: the block-entity store kind; its registry is shared by every world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;

public class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();
}
