package com.evvoria.dungeonframework.features.objectives;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Thread-safe tracker for players who have been marked as forcefully removed from a dungeon instance.
 */
public final class ForcedLeaveTracker {
    /**
     * A concurrent set lets mark and consume run on different threads. Marking the same player
     * twice still leaves a single flag.
     */
    private static final Set<UUID> forcedRemovals = ConcurrentHashMap.newKeySet();

    private ForcedLeaveTracker() {
    }

    /**
     * Marks a player as forcefully removed from their dungeon instance.
     */
    public static void mark(@Nonnull UUID playerUUID) {
        forcedRemovals.add(playerUUID);
    }

    /**
     * Checks and removes the forced-removal flag for a player.
     *
     * @param playerUUID the UUID of the player.
     * @return {@code true} if the player had been marked, {@code false} otherwise.
     */
    public static boolean consume(@Nonnull UUID playerUUID) {
        // The flag is one-shot: a second consume returns false until the player is marked again.
        return forcedRemovals.remove(playerUUID);
    }
}
