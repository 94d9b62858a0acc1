package com.evvoria.dungeonframework.api;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Emitted when a player enters a dungeon.
 */
public record DungeonEnteredEvent(
    @Nonnull UUID playerUuid,
    @Nonnull String worldName,
    @Nonnull String dungeonId,
    @Nonnull String modeName
) {}
