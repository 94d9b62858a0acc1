// Part of the stand-in for the game server API: a portal world is removed once its started timer runs out.
package com.hypixel.hytale.builtin.portals.integrations;

import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.server.core.universe.world.World;

public class PortalRemovalCondition implements RemovalCondition {
    private final int timeLimitSeconds;

    /** {@code timeLimitSeconds} 0 or less: never removed by time. */
    public PortalRemovalCondition(int timeLimitSeconds) {
        this.timeLimitSeconds = timeLimitSeconds;
    }

    private static PortalWorld portalWorld(World world) {
        return world.getEntityStore().getStore().getResource(PortalWorld.getResourceType());
    }

    public boolean hasTimerStarted(World world) {
        return portalWorld(world).isTimerStarted();
    }

    public static void setRemainingSeconds(World world, int seconds) {
        portalWorld(world).setRemainingSeconds(seconds);
    }

    @Override
    public boolean shouldBeRemoved(World world) {
        PortalWorld portalWorld = portalWorld(world);
        return timeLimitSeconds > 0 && portalWorld.isTimerStarted() && portalWorld.getRemainingSeconds(world) <= 0;
    }
}
