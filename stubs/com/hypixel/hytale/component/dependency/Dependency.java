// Part of the stand-in for the game server API: an ordering constraint of one system against others.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

public abstract class Dependency<ECS> {
    private final Order order;

    protected Dependency(Order order) { this.order = order; }

    public Order getOrder() { return order; }

    /** Whether {@code system} is one this dependency orders against. */
    public abstract boolean targets(ISystem<ECS> system);
}
