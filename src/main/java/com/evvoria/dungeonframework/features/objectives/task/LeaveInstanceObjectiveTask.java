package com.evvoria.dungeonframework.features.objectives.task;

import com.evvoria.dungeonframework.features.objectives.ForcedLeaveTracker;
import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.task.ObjectiveTask;
import com.hypixel.hytale.builtin.adventure.objectives.transaction.RegistrationTransactionRecord;
import com.hypixel.hytale.builtin.adventure.objectives.transaction.TransactionRecord;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Objective task with a single, non-configurable condition: leaving the instance.
 *
 * <p>While set up, any active player of the objective who is drained from the
 * objective's world ({@code DrainPlayerFromWorldEvent}) is marked in
 * {@link ForcedLeaveTracker}. When {@link #triggerLeave} is called, a marked
 * player causes the whole objective to be cancelled; otherwise the task completes.
 */
public class LeaveInstanceObjectiveTask extends ObjectiveTask {

    /**
     * Adds no fields to BASE_CODEC. Only the base task state is serialized.
     */
    @Nonnull
    public static final BuilderCodec<LeaveInstanceObjectiveTask> CODEC = BuilderCodec.builder(
            LeaveInstanceObjectiveTask.class, LeaveInstanceObjectiveTask::new, BASE_CODEC
    ).build();

    public LeaveInstanceObjectiveTask(@Nonnull ObjectiveTaskAsset asset, int taskSetIndex, int taskIndex) {
        super(asset, taskSetIndex, taskIndex);
    }

    /**
     * No-arg constructor used by CODEC when decoding.
     */
    protected LeaveInstanceObjectiveTask() {
    }

    /**
     * Completion never comes from counting; it flips only through complete() in triggerLeave.
     */
    @Override
    public boolean checkCompletion() {
        return this.complete;
    }

    @Nullable
    @Override
    protected TransactionRecord[] setup0(@Nonnull Objective objective, @Nonnull World world, @Nonnull Store<EntityStore> store) {
        // Throws NullPointerException if the base class has not set eventRegistry before setup0
        // runs.
        EventRegistry registry = Objects.requireNonNull(this.eventRegistry);
        // Drain path — fires when a player's holder is removed from this world.
        registry.register(DrainPlayerFromWorldEvent.class, world.getName(), event -> {
            UUIDComponent uuid = event.getHolder().getComponent(UUIDComponent.getComponentType());
            if (uuid == null) return;

            // Filter: drained player isn't in this objective.
            if (!objective.getActivePlayerUUIDs().contains(uuid.getUuid())) return;

            // Mark only; triggerLeave() consumes the mark later.
            ForcedLeaveTracker.mark(uuid.getUuid());
        });
        // Returns the registration as the task's transaction records.
        return RegistrationTransactionRecord.wrap(registry);
    }

    /**
     * Triggers the leave action for an objective. Checks {@link ForcedLeaveTracker} for
     * any active players who were marked — if one is found the objective is cancelled
     * instead of completing the task.
     */
    public void triggerLeave(@Nonnull Objective objective, @Nonnull Store<EntityStore> store) {
        // Repeat calls after completion do nothing. No cancel and no second completion happen.
        if (this.complete) return;

        for (UUID playerUUID : objective.getActivePlayerUUIDs()) {
            // The loop stops at the first player for whom consume returns true. Players later in
            // the iteration are not consulted in that call.
            if (ForcedLeaveTracker.consume(playerUUID)) {
                ObjectivePlugin.get().cancelObjective(objective.getObjectiveUUID(), store);
                return;
            }
        }

        this.sendUpdateObjectiveTaskPacket(objective);
        this.consumeTaskConditions(store, null, objective.getActivePlayerUUIDs());
        this.complete(objective, store);
        // Must run after complete(), so that this task already counts as done when the task set is
        // evaluated.
        objective.checkTaskSetCompletion(store);
    }

    @Nonnull
    @Override
    public com.hypixel.hytale.protocol.ObjectiveTask toPacket(@Nonnull Objective objective) {
        com.hypixel.hytale.protocol.ObjectiveTask task = new com.hypixel.hytale.protocol.ObjectiveTask();
        task.taskDescriptionKey = Message.translation(this.asset.getDescriptionKey(objective.getObjectiveId(), this.taskSetIndex, this.taskIndex)).getFormattedMessage();
        // Reported as 0 or 1 out of 1. There is no partial progress.
        task.currentCompletion = this.complete ? 1 : 0;
        task.completionNeeded = 1;
        return task;
    }

    @Nonnull
    @Override
    public String toString() {
        return "LeaveInstanceObjectiveTask{complete=" + this.complete + "} " + super.toString();
    }
}
