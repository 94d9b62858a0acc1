// Part of the stand-in for the game server API: a task done once its count reaches the asset's "Count".
package com.hypixel.hytale.builtin.adventure.objectives.task;

import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.CountObjectiveTaskAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class CountObjectiveTask extends ObjectiveTask {
    public static final BuilderCodec<CountObjectiveTask> CODEC = BuilderCodec.builder(CountObjectiveTask.class, null, BASE_CODEC)
            .append(new KeyedCodec<>("CurrentCompletion", Codec.INTEGER, true), (t, v) -> t.currentCompletion = v, t -> t.currentCompletion).add()
            .build();
    protected int currentCompletion;

    protected CountObjectiveTask(CountObjectiveTaskAsset asset, int taskSetIndex, int taskIndex) {
        super(asset, taskSetIndex, taskIndex);
    }

    protected CountObjectiveTask() {
    }

    @Override
    public CountObjectiveTaskAsset getAsset() { return (CountObjectiveTaskAsset) super.getAsset(); }

    @Override
    public boolean checkCompletion() {
        return currentCompletion >= getAsset().getCount();
    }

    @Override
    public com.hypixel.hytale.protocol.ObjectiveTask toPacket(Objective objective) {
        com.hypixel.hytale.protocol.ObjectiveTask packet = new com.hypixel.hytale.protocol.ObjectiveTask();
        packet.taskDescriptionKey = Message.translation(asset.getDescriptionKey(objective.getObjectiveId(), taskSetIndex, taskIndex)).getFormattedMessage();
        packet.currentCompletion = currentCompletion;
        packet.completionNeeded = getAsset().getCount();
        return packet;
    }

    /** Counts {@code amount} more; reaching the count completes the task and moves the objective on. */
    public void increaseTaskCompletion(Store<EntityStore> store, Ref<EntityStore> ref, int amount, Objective objective) {
        if (complete) return;
        currentCompletion = Math.min(getAsset().getCount(), currentCompletion + amount);
        sendUpdateObjectiveTaskPacket(objective);
        if (checkCompletion()) {
            consumeTaskConditions(store, ref, objective.getActivePlayerUUIDs());
            complete(objective, store);
            objective.checkTaskSetCompletion(store);
        }
    }
}
