// Part of the stand-in for the game server API: a started objective: its players, world, current task set and history.
package com.hypixel.hytale.builtin.adventure.objectives;

import com.hypixel.hytale.builtin.adventure.objectives.config.ObjectiveAsset;
import com.hypixel.hytale.builtin.adventure.objectives.config.completion.ObjectiveCompletionAsset;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.historydata.ObjectiveHistoryData;
import com.hypixel.hytale.builtin.adventure.objectives.task.ObjectiveTask;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class Objective {
    private final UUID objectiveUUID;
    private final ObjectiveAsset asset;
    private final Set<UUID> activePlayerUUIDs;
    private final UUID worldUUID;
    private final ObjectiveHistoryData historyData;
    private int taskSetIndex;
    private ObjectiveTask[] currentTasks;

    Objective(UUID objectiveUUID, ObjectiveAsset asset, Set<UUID> playerUUIDs, UUID worldUUID) {
        this.objectiveUUID = objectiveUUID;
        this.asset = asset;
        this.activePlayerUUIDs = new LinkedHashSet<>(playerUUIDs);
        this.worldUUID = worldUUID;
        this.historyData = new ObjectiveHistoryData(asset.getCategory());
    }

    public UUID getObjectiveUUID() { return objectiveUUID; }
    public String getObjectiveId() { return asset.getId(); }
    public UUID getWorldUUID() { return worldUUID; }
    public Set<UUID> getActivePlayerUUIDs() { return activePlayerUUIDs; }
    public ObjectiveHistoryData getObjectiveHistoryData() { return historyData; }
    /** The tasks of the current task set; null once the objective has ended. */
    public ObjectiveTask[] getCurrentTasks() { return currentTasks; }

    /** Creates the tasks of the current task set and sets them up. */
    void setupCurrentTasks(World world, Store<EntityStore> store) {
        ObjectiveTaskAsset[] assets = asset.getTaskSets()[taskSetIndex].getTasks();
        currentTasks = new ObjectiveTask[assets.length];
        for (int i = 0; i < assets.length; i++) currentTasks[i] = ObjectivePlugin.get().createTask(assets[i], taskSetIndex, i);
        for (ObjectiveTask task : currentTasks) task.setup(this, world, store);
    }

    /** Once every current task is done: the next task set starts, or after the last one the completions run and the objective ends. */
    public void checkTaskSetCompletion(Store<EntityStore> store) {
        if (currentTasks == null) return;
        for (ObjectiveTask task : currentTasks) {
            if (!task.checkCompletion()) return;
        }
        stopTasks();
        if (++taskSetIndex < asset.getTaskSets().length) {
            setupCurrentTasks(Universe.get().getWorld(worldUUID), store);
            return;
        }
        for (ObjectiveCompletionAsset completion : asset.getCompletions()) ObjectivePlugin.get().createCompletion(completion).handle(this, store);
        ObjectivePlugin.get().endObjective(objectiveUUID);
    }

    /** Calls {@code action} with the entity of each of the objective's players who is in a world. */
    public <A, B> void forEachParticipant(TriConsumer<Ref<EntityStore>, A, B> action, A first, B second) {
        for (UUID uuid : activePlayerUUIDs) {
            PlayerRef player = Universe.get().getPlayer(uuid);
            Ref<EntityStore> ref = player != null ? player.getReference() : null;
            if (ref != null) action.accept(ref, first, second);
        }
    }

    void stopTasks() {
        if (currentTasks == null) return;
        for (ObjectiveTask task : currentTasks) task.revertTransactionRecords();
    }

    void end() {
        stopTasks();
        currentTasks = null;
    }
}
