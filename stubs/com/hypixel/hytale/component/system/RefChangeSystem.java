// Part of the stand-in for the game server API: called when one component type is added, set or removed on a matching entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public abstract class RefChangeSystem<ECS, T extends Component<ECS>> implements QuerySystem<ECS> {
    public abstract ComponentType<ECS, T> componentType();

    public abstract void onComponentAdded(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentSet(Ref<ECS> ref, T oldComponent, T newComponent, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentRemoved(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);
}
