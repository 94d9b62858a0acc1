// Part of the stand-in for the game server API: a system that works on the entities matching its query.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public interface QuerySystem<ECS> extends ISystem<ECS> {
    Query<ECS> getQuery();
}
