// Part of the stand-in for the game server API: objective task and completion types, and starting, ending and cancelling objectives.
package com.hypixel.hytale.builtin.adventure.objectives;

import com.hypixel.hytale.builtin.adventure.objectives.completion.ObjectiveCompletion;
import com.hypixel.hytale.builtin.adventure.objectives.config.ObjectiveAsset;
import com.hypixel.hytale.builtin.adventure.objectives.config.completion.ObjectiveCompletionAsset;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.task.ObjectiveTask;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ObjectivePlugin {
    private static final ObjectivePlugin INSTANCE = new ObjectivePlugin();
    private final ObjectiveDataStore objectiveDataStore = new ObjectiveDataStore();
    private final Map<Class<?>, TaskFactory<?, ?>> taskFactories = new ConcurrentHashMap<>();
    private final Map<Class<?>, Function<?, ? extends ObjectiveCompletion>> completionFactories = new ConcurrentHashMap<>();

    public static ObjectivePlugin get() { return INSTANCE; }

    public ObjectiveDataStore getObjectiveDataStore() { return objectiveDataStore; }

    /** Makes task type {@code id} usable in objective assets; the task codec would save a running task, which the in-memory store does not need. */
    public <A extends ObjectiveTaskAsset, T extends ObjectiveTask> void registerTask(String id, Class<A> assetClass, Codec<A> assetCodec,
                                                                                    Class<T> taskClass, Codec<T> taskCodec, TaskFactory<A, T> factory) {
        ObjectiveTaskAsset.CODEC.register(id, assetClass, assetCodec);
        taskFactories.put(assetClass, factory);
    }

    public <A extends ObjectiveCompletionAsset> void registerCompletion(String id, Class<A> assetClass, Codec<A> assetCodec,
                                                                        Function<A, ? extends ObjectiveCompletion> factory) {
        ObjectiveCompletionAsset.CODEC.register(id, assetClass, assetCodec);
        completionFactories.put(assetClass, factory);
    }

    /** Whether the objective exists and the player is not on it already. */
    public boolean canPlayerDoObjective(Player player, String objectiveId) {
        if (ObjectiveAsset.getAssetMap().getAsset(objectiveId) == null) return false;
        for (UUID uuid : player.getPlayerConfigData().getActiveObjectiveUUIDs()) {
            Objective active = objectiveDataStore.getObjective(uuid);
            if (active != null && active.getObjectiveId().equals(objectiveId)) return false;
        }
        return true;
    }

    /**
     * Starts the objective for the players in the world: its first task set is set up and it joins each player's active objectives.
     * Null when the objective or the world is unknown. {@code markerUUID} names the objective marker that started it, if any.
     */
    public Objective startObjective(String objectiveId, Set<UUID> playerUUIDs, UUID worldUUID, UUID markerUUID, Store<EntityStore> store) {
        ObjectiveAsset asset = ObjectiveAsset.getAssetMap().getAsset(objectiveId);
        World world = Universe.get().getWorld(worldUUID);
        if (asset == null || world == null || asset.getTaskSets().length == 0) return null;
        Objective objective = new Objective(UUID.randomUUID(), asset, playerUUIDs, worldUUID);
        objective.setupCurrentTasks(world, store);
        objectiveDataStore.add(objective);
        for (UUID uuid : playerUUIDs) {
            Player player = onlinePlayer(Universe.get().getPlayer(uuid));
            if (player != null) player.getPlayerConfigData().getActiveObjectiveUUIDs().add(objective.getObjectiveUUID());
        }
        return objective;
    }

    /** Stops the objective without its completions and takes it off every player's active objectives. */
    public void cancelObjective(UUID objectiveUUID, Store<EntityStore> store) {
        endObjective(objectiveUUID);
    }

    void endObjective(UUID objectiveUUID) {
        Objective objective = objectiveDataStore.remove(objectiveUUID);
        if (objective != null) objective.end();
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            Player player = onlinePlayer(playerRef);
            if (player != null) player.getPlayerConfigData().getActiveObjectiveUUIDs().remove(objectiveUUID);
        }
    }

    /** Host: {@code player} went offline; their objectives that have no player left online are saved and stop running. */
    public void unloadOfflineObjectives(Player player) {
        for (UUID uuid : player.getPlayerConfigData().getActiveObjectiveUUIDs()) {
            Objective objective = objectiveDataStore.getObjective(uuid);
            if (objective != null && objective.getActivePlayerUUIDs().stream().noneMatch(id -> Universe.get().getPlayer(id) != null)) {
                objectiveDataStore.unloadObjective(uuid);
            }
        }
    }

    @SuppressWarnings("unchecked")
    ObjectiveTask createTask(ObjectiveTaskAsset asset, int taskSetIndex, int taskIndex) {
        return ((TaskFactory<ObjectiveTaskAsset, ?>) taskFactories.get(asset.getClass())).create(asset, taskSetIndex, taskIndex);
    }

    @SuppressWarnings("unchecked")
    ObjectiveCompletion createCompletion(ObjectiveCompletionAsset asset) {
        return ((Function<ObjectiveCompletionAsset, ? extends ObjectiveCompletion>) completionFactories.get(asset.getClass())).apply(asset);
    }

    private static Player onlinePlayer(PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef != null ? playerRef.getReference() : null;
        return ref != null ? ref.getStore().getComponent(ref, Player.getComponentType()) : null;
    }

    @FunctionalInterface
    public interface TaskFactory<A extends ObjectiveTaskAsset, T extends ObjectiveTask> {
        T create(A asset, int taskSetIndex, int taskIndex);
    }
}
