// Part of the stand-in for the game server API: helpers for portal worlds.
package com.hypixel.hytale.builtin.portals.utils;

import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;

public final class PortalWorldUtils {
    private PortalWorldUtils() {
    }

    /** The seconds a portal type adds to a time limit that is set. */
    public static int getExtraTimeLimitSeconds(PortalType portalType) {
        return portalType.getExtraTimeLimitSeconds();
    }
}
