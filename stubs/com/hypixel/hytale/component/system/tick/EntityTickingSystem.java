// Part of the stand-in for the game server API: a system ticked for each entity matching its query.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.QuerySystem;

public abstract class EntityTickingSystem<ECS> implements QuerySystem<ECS> {
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        return false;
    }

    public static boolean maybeUseParallel(int archetypeChunkSize, int taskCount) {
        return false;
    }
}
