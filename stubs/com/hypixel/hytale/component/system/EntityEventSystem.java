// Part of the stand-in for the game server API: handles events invoked on an entity that matches the query.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

public abstract class EntityEventSystem<ECS, E> implements QuerySystem<ECS> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Class<E> getEventType() { return eventType; }

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer, E event);
}
