package com.evvoria.dungeonframework.features.objectives.systems;

import com.evvoria.dungeonframework.features.objectives.blockstates.UseOnceBlock;
import com.evvoria.dungeonframework.features.objectives.events.BlockUsedOnceEvent;
import com.evvoria.dungeonframework.features.objectives.task.UseBlockOnceObjectiveTask;
import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectiveDataStore;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.builtin.adventure.objectives.task.ObjectiveTask;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Dispatches {@link BlockUsedOnceEvent} whenever a player successfully uses
 * a block that has not yet been recorded as used by that player in the
 * per-block {@link UseOnceBlock} component.
 *
 * <p>This system filters on three things before it does any ECS work:
 *
 * <ol>
 *   <li>{@link InteractionType#Use} — every other interaction type is
 *       ignored.</li>
 *   <li>The using player must be on at least one active objective that
 *       contains a
 *       {@link com.evvoria.dungeonframework.features.objectives.task.UseBlockOnceObjectiveTask}.
 *       Other players on the server are unaffected and don't touch the
 *       chunk component map.</li>
 *   <li>The block must not already have an entry for this player's UUID
 *       (read-only check before persisting any state).</li>
 * </ol>
 *
 * <p>For blocks that pass all three filters the system queues body work onto
 * the world thread via {@link World#execute}: ensures the
 * {@link UseOnceBlock} component exists on the block's ref, marks the
 * player's UUID as used, and dispatches {@link BlockUsedOnceEvent}.
 */
public class BlockUsedOnceDispatchSystem
        extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {

    public BlockUsedOnceDispatchSystem() {
        super(UseBlockEvent.Post.class);
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Restricts handle() to use events raised by entities that carry a Player component.
        return Player.getComponentType();
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull UseBlockEvent.Post event) {
        // Only plain Use interactions count; every other interaction type ends here before any
        // lookup.
        if (event.getInteractionType() != InteractionType.Use) {
            return;
        }

        Ref<EntityStore> playerRef = event.getContext().getEntity();

        // Without a UUID there is no key to record the use under on the block, so the event is
        // dropped.
        UUIDComponent uuid = commandBuffer.getComponent(playerRef, UUIDComponent.getComponentType());
        if (uuid == null) {
            return;
        }

        // Player-objective gate: only players on at least one active objective
        // with a UseBlockOnce task should flow through the per-block bookkeeping.
        Player player = commandBuffer.getComponent(playerRef, Player.getComponentType());
        if (player == null) {
            return;
        }
        // Checked before any chunk-store access, so players with no matching task never create or
        // modify UseOnceBlock state.
        if (!playerHasUseBlockOnceTask(player)) {
            return;
        }

        World world = store.getExternalData().getWorld();
        Vector3i pos = event.getTargetBlock();
        String blockTypeKey = event.getBlockType().getId();

        // Resolve the block entity ref. Returns null if nothing is bound;
        // nothing to dispatch in that case.
        Store<ChunkStore> chunkEntityStore = world.getChunkStore().getStore();
        // Only blocks with a bound block entity can hold the UseOnceBlock component; blocks
        // without one never dispatch.
        Ref<ChunkStore> blockRef = BlockModule.getBlockEntity(world, pos.x, pos.y, pos.z);
        if (blockRef == null) {
            return;
        }

        // Read-only on this path. Every add or mark is deferred to world.execute below.
        UseOnceBlock once = chunkEntityStore.getComponent(blockRef, UseOnceBlock.getComponentType());
        if (once == null) {
            // First touch from any player — defer the component add AND use-mark
            // to the world thread under one `world.execute`.
            world.execute(() -> {
                // Either ref may have been invalidated between queueing and running, for example
                // by the block being removed or the player leaving.
                if (!blockRef.isValid() || !playerRef.isValid()) {
                    return;
                }
                // An earlier queued task may have added the component already; its marks are kept.
                UseOnceBlock created = chunkEntityStore.ensureAndGetComponent(blockRef, UseOnceBlock.getComponentType());
                // Guards against dispatching twice if this player is already recorded on the
                // component.
                if (created.hasUsed(uuid.getUuid())) {
                    // This player is already marked — already dispatched for them.
                    return;
                }
                // The mark is set before dispatch, so a later queued task for the same player sees
                // it and stops.
                created.markUsed(uuid.getUuid());
                // Scoped to this world's name; only listeners registered under the same world key,
                // such as UseBlockOnceObjectiveTask.setup0, receive it.
                HytaleServer.get().getEventBus()
                        .dispatchFor(BlockUsedOnceEvent.class, world.getName())
                        .dispatch(new BlockUsedOnceEvent(blockTypeKey, playerRef));
            });
            return;
        }

        if (once.hasUsed(uuid.getUuid())) {
            return;
        }

        // Defer the mutation to the world thread.
        world.execute(() -> {
            if (!blockRef.isValid() || !playerRef.isValid()) {
                return;
            }
            // The component may have been removed since the outer read. With no component there is
            // nowhere to record the use, so nothing is dispatched.
            UseOnceBlock actual = chunkEntityStore.getComponent(blockRef, UseOnceBlock.getComponentType());
            if (actual == null) {
                return;
            }
            // Re-check inside the world thread: the player may have been marked
            // in the meantime, in which case we shouldn't dispatch twice.
            if (actual.hasUsed(uuid.getUuid())) {
                return;
            }
            actual.markUsed(uuid.getUuid());
            HytaleServer.get().getEventBus()
                    .dispatchFor(BlockUsedOnceEvent.class, world.getName())
                    .dispatch(new BlockUsedOnceEvent(blockTypeKey, playerRef));
        });
    }

    /**
     * Returns {@code true} when at least one of the player's currently-active
     * objectives contains a {@link UseBlockOnceObjectiveTask}. Used to skip
     * the dispatch entirely for players not on a matching objective.
     */
    private static boolean playerHasUseBlockOnceTask(@Nonnull Player player) {
        // With no objective data store, the player is treated as having no matching task.
        ObjectiveDataStore dataStore = ObjectivePlugin.get().getObjectiveDataStore();
        if (dataStore == null) {
            return false;
        }
        Set<UUID> activeUUIDs = player.getPlayerConfigData().getActiveObjectiveUUIDs();
        if (activeUUIDs.isEmpty()) {
            return false;
        }

        // Returns on the first match. Objectives missing from the data store are skipped, not
        // treated as a failure.
        for (UUID objectiveUUID : activeUUIDs) {
            Objective objective = dataStore.getObjective(objectiveUUID);
            if (objective == null) {
                continue;
            }
            // Only tasks of each objective's current task set are checked, so a UseBlockOnce task
            // in a later set does not pass the gate yet.
            ObjectiveTask[] tasks = objective.getCurrentTasks();
            if (tasks == null) {
                continue;
            }
            for (ObjectiveTask task : tasks) {
                if (task instanceof UseBlockOnceObjectiveTask) {
                    return true;
                }
            }
        }
        return false;
    }
}
