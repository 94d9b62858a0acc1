package com.evvoria.dungeonframework.features.objectives.events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Dispatched on the world EventBus by {@code BlockUsedOnceDispatchSystem}
 * when a player uses a block that has not yet been recorded as used by them
 * in the per-block {@link
 * com.evvoria.dungeonframework.features.objectives.blockstates.UseOnceBlock}
 * component.
 *
 * <p>The {@code blockTypeKey} is the asset id of the
 * {@code BlockType} the player interacted with, as returned by
 * {@code BlockType.getId()}.
 *
 * <p>Consumed by
 * {@link
 * com.evvoria.dungeonframework.features.objectives.task.UseBlockOnceObjectiveTask}
 * to bump that player's per-task completion.
 */
public record BlockUsedOnceEvent(
        @Nonnull String blockTypeKey,
        @Nonnull Ref<EntityStore> playerRef
) implements IEvent<String> {}
