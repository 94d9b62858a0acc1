/*
 * Reacts when a death component is added to a player entity. It first checks that the world has a
 * dungeon id. It then walks the player's active objective UUIDs through the objective data store
 * and marks the player in the forced-leave tracker at the first match. A match needs the
 * InstanceObjective category, the player among the objective's active players, and a LeaveInstance
 * task among its current tasks.
 */
package com.evvoria.dungeonframework.features.objectives;

import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.objectives.task.LeaveInstanceObjectiveTask;
import com.evvoria.dungeonframework.utils.EntityUtils;
import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectiveDataStore;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * When a player dies in a dungeon world while a contract of theirs waits on a LeaveInstance task,
 * marks them in {@link ForcedLeaveTracker}, so that task cancels the objective instead of completing it.
 */
public final class DiedInDungeonSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Deaths of entities that are not players never reach this system.
        return Player.getComponentType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // The dungeon check comes before any objective lookup, so deaths elsewhere do no further
        // work.
        if (InstanceUtil.getDungeonId(store.getExternalData().getWorld()) == null) return;
        UUID uuid = EntityUtils.getUuid(ref);
        Player player = store.getComponent(ref, Player.getComponentType());
        ObjectiveDataStore dataStore = ObjectivePlugin.get().getObjectiveDataStore();
        // A missing UUID, player component or objective data store means no mark is made.
        if (uuid == null || player == null || dataStore == null) return;
        for (UUID objectiveUUID : player.getPlayerConfigData().getActiveObjectiveUUIDs()) {
            Objective objective = dataStore.getObjective(objectiveUUID);
            // Objectives that are gone from the store, belong to another category, are not held by
            // this player or have no current tasks are passed over.
            if (objective == null || !"InstanceObjective".equals(objective.getObjectiveHistoryData().getCategory())
                    || !objective.getActivePlayerUUIDs().contains(uuid) || objective.getCurrentTasks() == null) continue;
            // Only the current tasks are checked, so a LeaveInstance task that is not yet current
            // does not mark the player.
            if (Arrays.stream(objective.getCurrentTasks()).anyMatch(LeaveInstanceObjectiveTask.class::isInstance)) {
                ForcedLeaveTracker.mark(uuid);
                // One mark is enough, so the walk stops at the first match.
                return;
            }
        }
    }
}
