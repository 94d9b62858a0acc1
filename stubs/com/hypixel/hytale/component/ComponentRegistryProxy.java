// Part of the stand-in for the game server API: a plugin's view of a component registry.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.function.Supplier;

public class ComponentRegistryProxy<ECS> {
    private final ComponentRegistry<ECS> registry;

    public ComponentRegistryProxy(ComponentRegistry<ECS> registry) {
        this.registry = registry;
    }

    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> typeClass, Supplier<T> supplier) {
        return registry.registerComponent(typeClass, null, null, supplier);
    }

    public <T extends Component<ECS>> ComponentType<ECS, T> registerComponent(Class<T> typeClass, String id, BuilderCodec<T> codec) {
        return registry.registerComponent(typeClass, id, codec, codec::getDefaultValue);
    }

    public void registerSystem(ISystem<ECS> system) {
        registry.registerSystem(system);
    }
}
