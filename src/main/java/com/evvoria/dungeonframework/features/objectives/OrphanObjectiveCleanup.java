package com.evvoria.dungeonframework.features.objectives;

import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectiveDataStore;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.datastore.DataStore;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Clears phantom active-objective entries from a player's active-objective set when the world the
 * objective points at no longer exists.
 *
 * <p>Uses reflection to reach {@code ObjectiveDataStore.dataStore} so we can ask the disk store for
 * each objective's encoded {@link Objective} and read its {@code worldUUID} for the orphan check.
 */
public final class OrphanObjectiveCleanup {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Null when the reflective lookup failed at class load; run() then returns without touching
     * anything.
     */
    @Nullable
    private static final Field DATA_STORE_FIELD = resolveDataStoreField();

    private OrphanObjectiveCleanup() {
    }

    @Nullable
    private static Field resolveDataStoreField() {
        try {
            // Looks up the private field by name, so renaming it in ObjectiveDataStore disables
            // cleanup instead of breaking it at compile time.
            Field f = ObjectiveDataStore.class.getDeclaredField("dataStore");
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            LOGGER.at(Level.WARNING).log(
                    "Failed to access ObjectiveDataStore.dataStore, orphan cleanup disabled, %s",
                    t.getMessage());
            return null;
        }
    }

    /**
     * Walks the player's set of active objective UUIDs and removes any whose objective data
     * references a world that no longer exists in the {@code Universe}. Orphaned entries are also
     * removed from disk.
     */
    public static void run(@Nonnull Player playerComp) {
        if (DATA_STORE_FIELD == null) {
            return;
        }
        ObjectivePlugin plugin = ObjectivePlugin.get();
        ObjectiveDataStore dataStore = plugin != null ? plugin.getObjectiveDataStore() : null;
        if (dataStore == null) {
            return;
        }
        DataStore<Objective> diskStore = resolveDiskStore(dataStore);
        if (diskStore == null) {
            return;
        }

        PlayerConfigData config = playerComp.getPlayerConfigData();
        Set<UUID> active = config.getActiveObjectiveUUIDs();
        if (active.isEmpty()) {
            return;
        }

        // Builds a new set instead of removing while iterating, so the active set is never
        // modified mid-loop.
        Set<UUID> survivors = new HashSet<>(active.size());
        for (UUID uuid : active) {
            if (!isOrphan(dataStore, diskStore, uuid)) {
                survivors.add(uuid);
                continue;
            }
            // The disk entry is deleted as soon as the objective is judged orphaned, before the
            // player's set is rewritten.
            dataStore.removeFromDisk(uuid.toString());
            LOGGER.atInfo()
                    .log("Removed orphaned objective %s (world no longer exists)", uuid);
        }

        // The set is written back only when at least one entry was dropped.
        if (survivors.size() != active.size()) {
            config.setActiveObjectiveUUIDs(survivors);
        }
    }

    @Nullable
    private static DataStore<Objective> resolveDiskStore(@Nonnull ObjectiveDataStore dataStore) {
        try {
            if (DATA_STORE_FIELD == null) {
                return null;
            }
            return (DataStore<Objective>) DATA_STORE_FIELD.get(dataStore);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * An objective is considered orphaned when:
     *   1. The running server does not have it cached, AND
     *   2. The disk store either has nothing for this UUID, OR the objective it holds points at a
     *      world (by UUID) that {@code Universe.getWorld()} cannot find.
     *
     * Objectives still in the runtime cache are always considered alive.
     */
    private static boolean isOrphan(
            @Nonnull ObjectiveDataStore dataStore,
            @Nonnull DataStore<Objective> diskStore,
            @Nonnull UUID objectiveUUID
    ) {
        // An objective still in the runtime cache is kept whatever its world, without reading
        // disk.
        if (dataStore.getObjective(objectiveUUID) != null) {
            return false;
        }
        // Any exception from loading or the world lookup counts as orphaned, so the UUID is
        // dropped and its disk entry removed.
        try {
            Objective fromDisk = diskStore.load(objectiveUUID.toString());
            if (fromDisk == null) {
                return true;
            }
            return Universe.get().getWorld(fromDisk.getWorldUUID()) == null;
        } catch (Throwable t) {
            // Entry on disk is unreadable or corrupt — clean it up
            return true;
        }
    }
}
