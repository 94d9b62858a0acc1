// Part of the stand-in for the game server API: a running task of an objective; it listens for what it counts while set up.
package com.hypixel.hytale.builtin.adventure.objectives.task;

import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.transaction.TransactionRecord;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.protocol.packets.objectives.UpdateObjectiveTask;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

public abstract class ObjectiveTask {
    public static final BuilderCodec<ObjectiveTask> BASE_CODEC = BuilderCodec.builder(ObjectiveTask.class, null)
            .append(new KeyedCodec<>("Complete", Codec.BOOLEAN, true), (t, v) -> t.complete = v, t -> t.complete).add()
            .append(new KeyedCodec<>("TaskSetIndex", Codec.INTEGER, true), (t, v) -> t.taskSetIndex = v, t -> t.taskSetIndex).add()
            .append(new KeyedCodec<>("TaskIndex", Codec.INTEGER, true), (t, v) -> t.taskIndex = v, t -> t.taskIndex).add()
            .build();
    protected boolean complete;
    protected EventRegistry eventRegistry;
    protected ObjectiveTaskAsset asset;
    protected int taskSetIndex;
    protected int taskIndex;
    private TransactionRecord[] transactionRecords;

    protected ObjectiveTask(ObjectiveTaskAsset asset, int taskSetIndex, int taskIndex) {
        this.asset = asset;
        this.taskSetIndex = taskSetIndex;
        this.taskIndex = taskIndex;
    }

    protected ObjectiveTask() {
    }

    public ObjectiveTaskAsset getAsset() { return asset; }

    /** Starts the task in the objective's world, with an event registry of its own. */
    public void setup(Objective objective, World world, Store<EntityStore> store) {
        eventRegistry = new EventRegistry(HytaleServer.get().getEventBus());
        transactionRecords = setup0(objective, world, store);
    }

    /** Undoes what setup0 set up, such as its event handlers. */
    public void revertTransactionRecords() {
        if (transactionRecords != null) {
            for (TransactionRecord record : transactionRecords) record.revert();
        }
        transactionRecords = null;
    }

    protected abstract TransactionRecord[] setup0(Objective objective, World world, Store<EntityStore> store);

    public abstract boolean checkCompletion();

    public abstract com.hypixel.hytale.protocol.ObjectiveTask toPacket(Objective objective);

    /** Sends the task's progress to the objective's players who are online. */
    protected void sendUpdateObjectiveTaskPacket(Objective objective) {
        UpdateObjectiveTask packet = new UpdateObjectiveTask(objective.getObjectiveUUID(), taskIndex, toPacket(objective));
        for (UUID uuid : objective.getActivePlayerUUIDs()) {
            PlayerRef player = Universe.get().getPlayer(uuid);
            if (player != null) player.getPacketHandler().write(packet);
        }
    }

    /** Takes from the players what the task's conditions consume; the stand-in's task assets have no conditions. */
    protected void consumeTaskConditions(Store<EntityStore> store, Ref<EntityStore> ref, Set<UUID> playerUuids) {
    }

    /** Marks the task done and stops it listening. */
    protected void complete(Objective objective, Store<EntityStore> store) {
        complete = true;
        revertTransactionRecords();
    }
}
