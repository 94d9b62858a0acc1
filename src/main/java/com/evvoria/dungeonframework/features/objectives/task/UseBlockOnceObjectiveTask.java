package com.evvoria.dungeonframework.features.objectives.task;

import com.evvoria.dungeonframework.features.objectives.config.task.UseBlockOnceObjectiveTaskAsset;
import com.evvoria.dungeonframework.features.objectives.events.BlockUsedOnceEvent;
import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.CountObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.task.CountObjectiveTask;
import com.hypixel.hytale.builtin.adventure.objectives.transaction.RegistrationTransactionRecord;
import com.hypixel.hytale.builtin.adventure.objectives.transaction.TransactionRecord;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Count task that advances by one for every matching {@link
 * BlockUsedOnceEvent} an active player of the objective produces, regardless
 * of which physical block fired the event.
 *
 * <p>Each {@code BlockUsedOnceEvent} carries the asset id of the
 * {@code BlockType} that was used. On every dispatched event we compare that
 * key against
 * {@link UseBlockOnceObjectiveTaskAsset#matchesBlockTypeKey(String)}: when it
 * matches, we bump this task's completion for the using player. No per-block
 * state lives here — the per-block {@code UseOnceBlock} component already
 * filters repeats before the event reaches us.
 */
public class UseBlockOnceObjectiveTask extends CountObjectiveTask {

    /**
     * Extends the count codec without adding fields. Progress is stored entirely in the
     * CountObjectiveTask state.
     */
    @Nonnull
    public static final BuilderCodec<UseBlockOnceObjectiveTask> CODEC = BuilderCodec.builder(
            UseBlockOnceObjectiveTask.class, UseBlockOnceObjectiveTask::new, CountObjectiveTask.CODEC
    ).build();

    public UseBlockOnceObjectiveTask(@Nonnull ObjectiveTaskAsset asset, int taskSetIndex, int taskIndex) {
        // The asset must be a CountObjectiveTaskAsset, or this cast throws ClassCastException.
        // getAsset() further requires a UseBlockOnceObjectiveTaskAsset.
        super((CountObjectiveTaskAsset) asset, taskSetIndex, taskIndex);
    }

    protected UseBlockOnceObjectiveTask() {
    }

    @Nonnull
    @Override
    public UseBlockOnceObjectiveTaskAsset getAsset() {
        return (UseBlockOnceObjectiveTaskAsset) super.getAsset();
    }

    @Nonnull
    @Override
    protected TransactionRecord[] setup0(@Nonnull Objective objective, @Nonnull World world, @Nonnull Store<EntityStore> store) {
        EventRegistry registry = Objects.requireNonNull(this.eventRegistry);
        // Same world key that BlockUsedOnceDispatchSystem dispatches under, so only uses in this
        // objective's world are counted.
        registry.register(BlockUsedOnceEvent.class, world.getName(), event -> {
            // Filter by block-type: only increment for matching `BlockType` keys.
            if (!this.getAsset().matchesBlockTypeKey(event.blockTypeKey())) {
                return;
            }

            Ref<EntityStore> playerRef = event.playerRef();
            // The event carries only a ref, so the UUID is resolved against this objective's
            // store. An entity without one is ignored.
            UUIDComponent uuid = store.getComponent(playerRef, UUIDComponent.getComponentType());
            if (uuid == null) {
                return;
            }

            // The dispatcher gates on any player holding any such task, so uses by players outside
            // this objective arrive here and are dropped.
            if (!objective.getActivePlayerUUIDs().contains(uuid.getUuid())) {
                return;
            }

            // Exactly +1 per event. Because the dispatcher emits at most one event per player per
            // block, using three matching blocks, one of them twice, adds 3.
            this.increaseTaskCompletion(store, playerRef, 1, objective);
        });
        return RegistrationTransactionRecord.wrap(registry);
    }
}
