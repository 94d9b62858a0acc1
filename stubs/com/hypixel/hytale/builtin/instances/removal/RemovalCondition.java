// Part of the stand-in for the game server API: when an instance world is to be removed.
package com.hypixel.hytale.builtin.instances.removal;

import com.hypixel.hytale.server.core.universe.world.World;

public interface RemovalCondition {
    boolean shouldBeRemoved(World world);
}
