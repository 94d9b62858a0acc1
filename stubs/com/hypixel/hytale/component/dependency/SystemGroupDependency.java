// Part of the stand-in for the game server API: orders a system against every system of a group.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.system.ISystem;

public class SystemGroupDependency<ECS> extends Dependency<ECS> {
    private final SystemGroup<ECS> group;

    public SystemGroupDependency(Order order, SystemGroup<ECS> group) {
        super(order);
        this.group = group;
    }

    @Override
    public boolean targets(ISystem<ECS> system) {
        return group != null && system.getGroup() == group;
    }
}
