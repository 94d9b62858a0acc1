// Part of the stand-in for the game server API: a fixed set of component types, matched as a query.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public final class Archetype<ECS> implements Query<ECS> {
    private final ComponentType<ECS, ?>[] types;

    private Archetype(ComponentType<ECS, ?>[] types) { this.types = types; }

    @SafeVarargs
    public static <ECS> Archetype<ECS> of(ComponentType<ECS, ?>... types) {
        return new Archetype<>(types);
    }

    @Override
    public boolean test(Holder<ECS> holder) {
        for (ComponentType<ECS, ?> type : types) {
            if (!holder.has(type)) return false;
        }
        return true;
    }
}
