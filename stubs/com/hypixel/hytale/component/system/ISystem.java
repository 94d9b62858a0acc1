// Part of the stand-in for the game server API: what every system shares (ordering and group).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

public interface ISystem<ECS> {
    default Set<Dependency<ECS>> getDependencies() {
        return Set.of();
    }

    default SystemGroup<ECS> getGroup() {
        return null;
    }
}
