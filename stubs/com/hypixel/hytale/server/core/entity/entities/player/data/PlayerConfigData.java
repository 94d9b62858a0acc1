// Part of the stand-in for the game server API: a player's saved data (the objectives they take part in).
package com.hypixel.hytale.server.core.entity.entities.player.data;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerConfigData {
    private Set<UUID> activeObjectiveUUIDs = new LinkedHashSet<>();

    public Set<UUID> getActiveObjectiveUUIDs() { return activeObjectiveUUIDs; }

    public void setActiveObjectiveUUIDs(Set<UUID> activeObjectiveUUIDs) { this.activeObjectiveUUIDs = activeObjectiveUUIDs; }
}
