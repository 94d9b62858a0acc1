package com.evvoria.dungeonframework.api;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Emitted when a player leaves a dungeon.
 */
public record DungeonExitedEvent(
    @Nonnull UUID playerUuid,
    @Nonnull String worldName,
    @Nonnull String dungeonId,
    @Nonnull String modeName
) {}
