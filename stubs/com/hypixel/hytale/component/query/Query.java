// Part of the stand-in for the game server API: which entities a system is about.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Holder;

@FunctionalInterface
public interface Query<ECS> {
    boolean test(Holder<ECS> holder);

    @SafeVarargs
    static <ECS> Query<ECS> and(Query<ECS>... parts) {
        return holder -> {
            for (Query<ECS> part : parts) {
                if (!part.test(holder)) return false;
            }
            return true;
        };
    }

    @SafeVarargs
    static <ECS> Query<ECS> or(Query<ECS>... parts) {
        return holder -> {
            for (Query<ECS> part : parts) {
                if (part.test(holder)) return true;
            }
            return false;
        };
    }

    static <ECS> Query<ECS> any() {
        return holder -> true;
    }
}
