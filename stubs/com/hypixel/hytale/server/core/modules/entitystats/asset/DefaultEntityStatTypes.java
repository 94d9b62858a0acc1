// Part of the stand-in for the game server API: the indexes of the stats every entity may have.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

public final class DefaultEntityStatTypes {
    private static final int HEALTH = 0;

    private DefaultEntityStatTypes() {
    }

    public static int getHealth() { return HEALTH; }
}
