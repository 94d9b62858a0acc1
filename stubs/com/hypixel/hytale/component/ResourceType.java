// Part of the stand-in for the game server API: the handle of a per-store resource, created on first use.
package com.hypixel.hytale.component;

import java.util.function.Supplier;

public final class ResourceType<ECS, R> {
    private final Supplier<R> supplier;

    public ResourceType(Supplier<R> supplier) { this.supplier = supplier; }

    R create() { return supplier.get(); }
}
