// Part of the stand-in for the game server API: called when an entity comes to match, or stops matching, the query.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

public abstract class RefSystem<ECS> implements QuerySystem<ECS> {
    public abstract void onEntityAdded(Ref<ECS> ref, AddReason reason, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onEntityRemove(Ref<ECS> ref, RemoveReason reason, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
