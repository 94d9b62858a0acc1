/*
 * Configures a player-scoped task that adds no fields of its own beyond the base task asset.
 */
package com.evvoria.dungeonframework.features.objectives.config.task;

import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * Player-scoped objective task asset for leaving an instance.
 */
public class LeaveInstanceObjectiveTaskAsset extends ObjectiveTaskAsset {
    @Nonnull
    public static final BuilderCodec<LeaveInstanceObjectiveTaskAsset> CODEC = BuilderCodec.builder(
            LeaveInstanceObjectiveTaskAsset.class,
            LeaveInstanceObjectiveTaskAsset::new,
            ObjectiveTaskAsset.BASE_CODEC
    ).build();

    protected LeaveInstanceObjectiveTaskAsset() {
    }

    @Nonnull
    public ObjectiveTaskAsset.TaskScope getTaskScope() {
        return TaskScope.PLAYER;
    }

    protected boolean matchesAsset0(ObjectiveTaskAsset task) {
        // Any two assets of this type match each other, because there are no fields to compare.
        return task instanceof LeaveInstanceObjectiveTaskAsset;
    }

    @Nonnull
    public String toString() {
        return "LeaveInstanceObjectiveTaskAsset{} " + super.toString();
    }
}
