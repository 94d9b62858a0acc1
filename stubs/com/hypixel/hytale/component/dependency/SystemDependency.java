// Part of the stand-in for the game server API: orders a system against the systems of a class.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

public class SystemDependency<ECS> extends Dependency<ECS> {
    private final Class<?> systemClass;

    public SystemDependency(Order order, Class<?> systemClass) {
        this(order, systemClass, OrderPriority.CLOSEST);
    }

    public SystemDependency(Order order, Class<?> systemClass, OrderPriority priority) {
        super(order);
        this.systemClass = systemClass;
    }

    @Override
    public boolean targets(ISystem<ECS> system) {
        return systemClass.isInstance(system);
    }
}
