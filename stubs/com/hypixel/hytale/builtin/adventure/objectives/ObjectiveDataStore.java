// Part of the stand-in for the game server API: the running objectives, and the saved ones on "disk".
package com.hypixel.hytale.builtin.adventure.objectives;

import com.hypixel.hytale.server.core.universe.datastore.DataStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectiveDataStore {
    private final DataStore<Objective> dataStore = new DataStore<>();
    private final Map<UUID, Objective> objectives = new ConcurrentHashMap<>();

    /** The running objective, null when it is not loaded. */
    public Objective getObjective(UUID uuid) { return objectives.get(uuid); }

    public void removeFromDisk(String uuid) { dataStore.remove(uuid); }

    /** Host: saves the objective and stops running it, as when none of its players is online. */
    public void unloadObjective(UUID uuid) {
        Objective objective = objectives.remove(uuid);
        if (objective == null) return;
        objective.stopTasks();
        dataStore.save(uuid.toString(), objective);
    }

    void add(Objective objective) {
        objectives.put(objective.getObjectiveUUID(), objective);
        dataStore.save(objective.getObjectiveUUID().toString(), objective);
    }

    Objective remove(UUID uuid) {
        dataStore.remove(uuid.toString());
        return objectives.remove(uuid);
    }
}
