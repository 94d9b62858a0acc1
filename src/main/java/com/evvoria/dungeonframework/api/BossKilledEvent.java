package com.evvoria.dungeonframework.api;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Emitted when a boss dies. {@code attackerUuids} holds the players credited with the kill, possibly
 * empty, and is exposed as an unmodifiable view. {@code dungeonId} and {@code modeName} are null when
 * not known.
 */
public record BossKilledEvent(
    @Nonnull String bossTypeId,
    @Nonnull UUID worldUuid,
    @Nonnull String worldName,
    @Nullable String dungeonId,
    @Nullable String modeName,
    @Nonnull Set<UUID> attackerUuids
) {
    public BossKilledEvent {
        // Wraps the caller's set without copying it, so later changes the emitter makes still show
        // through. A null set throws here.
        attackerUuids = Collections.unmodifiableSet(attackerUuids);
    }
}
