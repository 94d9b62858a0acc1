// Part of the stand-in for the game server API: a world's block entities (chunk sections and block states).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();
    private final World world;
    private final Store<ChunkStore> store;
    private final Map<SectionKey, Ref<ChunkStore>> sections = new HashMap<>();

    private record SectionKey(int x, int y, int z) {
    }

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() { return world; }
    public Store<ChunkStore> getStore() { return store; }

    /** The 32x32x32 section entity holding the block; made (all Empty) on first use; null once the world is unloaded. */
    public synchronized Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        if (store.isShutdown()) return null;
        SectionKey key = new SectionKey(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(y), ChunkUtil.chunkCoordinate(z));
        Ref<ChunkStore> ref = sections.get(key);
        if (ref == null || !ref.isValid()) {
            Holder<ChunkStore> holder = new Holder<>();
            holder.addComponent(ChunkSection.getComponentType(), new ChunkSection(key.x(), key.y(), key.z()));
            holder.addComponent(BlockSection.getComponentType(), new BlockSection());
            holder.addComponent(BlockComponentSection.getComponentType(), new BlockComponentSection());
            ref = store.addEntity(holder, AddReason.LOAD);
            sections.put(key, ref);
        }
        return ref;
    }

    public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAtBlockAsync(int x, int y, int z) {
        return CompletableFuture.completedFuture(getChunkSectionReferenceAtBlock(x, y, z));
    }
}
