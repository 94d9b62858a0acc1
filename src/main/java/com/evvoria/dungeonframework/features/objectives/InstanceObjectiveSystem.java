/*
 * Turns tagged contract items in a player's inventory into started objectives when the player
 * becomes ready in a dungeon instance, and resolves those objectives when the player becomes ready
 * in a world that has no dungeon id. On entry, the dungeon id selects the most and least specific
 * matching pool assets by pattern score. For each contract item id their pools are merged, and for
 * every copy of the item one objective is drawn by weight, checked against the player's
 * eligibility, started, and paid for by removing one item. On leaving, active objectives of the
 * contract category either run their leave task or are cancelled.
 */
package com.evvoria.dungeonframework.features.objectives;

import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.objectives.task.LeaveInstanceObjectiveTask;
import com.evvoria.dungeonframework.utils.EntityUtils;
import com.evvoria.dungeonframework.utils.LootUtils;
import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectiveDataStore;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.builtin.adventure.objectives.task.ObjectiveTask;
import com.hypixel.hytale.common.util.StringUtil;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class InstanceObjectiveSystem {

    /**
     * Tag that marks inventory items as contracts; matching items are counted per item id.
     */
    private static final String CONTRACT_ITEM_TAG = "InstanceObjectiveItem";
    /**
     * Category of objectives this system resolves on leave; objectives of any other loaded
     * category are left alone.
     */
    private static final String CONTRACT_CATEGORY = "InstanceObjective";

    /**
     * Translates contract items (tagged {@value #CONTRACT_ITEM_TAG}) into objectives when the player
     * is ready in a dungeon instance. Each contract item matches a group in
     * {@link DungeonFrameworkInstanceObjectivePoolAsset}; one objective is picked (weighted) per item.
     */
    public static void onPlayerReady(@Nonnull PlayerReadyEvent event) {
        Ref<EntityStore> playerRef = event.getPlayer().getReference();
        Store<EntityStore> store = playerRef != null ? playerRef.getStore() : null;

        // A player without an entity reference or store cannot be inspected or given objectives,
        // so the event is ignored.
        if (store == null) {
            return;
        }

        World world = event.getPlayer().getWorld();

        if (world == null) {
            return;
        }

        String dungeonId = InstanceUtil.getDungeonId(world);

        // A world without a dungeon id counts as having left a dungeon, so existing contract
        // objectives are resolved instead of new ones being started.
        if (dungeonId == null) {
            handlePlayerLeavingDungeon(playerRef, store);
            return;
        }

        UUID worldUUID = world.getWorldConfig().getUuid();
        Player player = store.getComponent(playerRef, Player.getComponentType());

        if (player == null) {
            return;
        }

        UUID playerUUID = EntityUtils.getUuid(playerRef);

        if (playerUUID == null) {
            return;
        }

        // Objectives are started for this single player only.
        Set<UUID> playerSet = Set.of(playerUUID);
        // Maps each contract item id to how many of it the player carries; one objective is
        // attempted per counted item.
        Map<String, Integer> contractItems = LootUtils.countItemsByTagGroupedByItemId(playerRef, store, CONTRACT_ITEM_TAG);

        if (contractItems.isEmpty()) {
            return;
        }

        // Both lookups test the same assets with the same matching rule, so they are either both
        // null or both set, and with a single matching asset both return that same asset.
        DungeonFrameworkInstanceObjectivePoolAsset bestPool = findBestPoolForDungeon(dungeonId);
        DungeonFrameworkInstanceObjectivePoolAsset globalPool = findGlobalPool(dungeonId);

        if (bestPool == null && globalPool == null) {
            return;
        }

        DungeonFrameworkInstanceObjectivePoolAsset primaryPool = bestPool != null ? bestPool : globalPool;
        // The global pool is used as a supplement only when it is a different asset from the best
        // pool, so one matching asset is never merged with itself.
        DungeonFrameworkInstanceObjectivePoolAsset supplementPool = (bestPool != null && bestPool != globalPool) ? globalPool : null;

        for (Map.Entry<String, Integer> contractItem : contractItems.entrySet()) {
            String itemId = contractItem.getKey();
            int count = contractItem.getValue();
            DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry[] poolArr = getMergedPool(itemId, primaryPool, supplementPool);

            if (poolArr.length == 0) {
                continue;
            }

            List<DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry> pool = Arrays.asList(poolArr);
            // Objective ids already started or rejected for this item id, so one item id never
            // yields a duplicate and an ineligible objective is not drawn again.
            Set<String> assignedThisEntry = new HashSet<>();

            for (int i = 0; i < count; i++) {
                String objectiveId = pickWeightedRandom(pool, assignedThisEntry);

                // Null means every entry in the pool is excluded, so no further objectives can
                // come from this item id.
                if (objectiveId == null) {
                    break;
                }

                // An ineligible objective is excluded and i is decremented so the draw is not
                // counted, leaving the player count draws from the remaining entries; the loop
                // stops once the excluded set is as large as the pool.
                if (!ObjectivePlugin.get().canPlayerDoObjective(player, objectiveId)) {
                    assignedThisEntry.add(objectiveId);
                    i--;

                    if (assignedThisEntry.size() >= pool.size()) {
                        break;
                    }
                    continue;
                }

                // The item is removed only when startObjective returns an objective; otherwise the
                // item stays and the draw still counts toward count.
                Objective started = ObjectivePlugin.get().startObjective(objectiveId, playerSet, worldUUID, null, store);

                if (started != null) {
                    LootUtils.removeOneItemById(playerRef, store, itemId);
                    assignedThisEntry.add(objectiveId);
                }
            }
        }
    }

    /**
     * Finds the matching asset whose instance ID pattern has the highest specificity score.
     *
     * @param dungeonId the dungeon/instance ID to match against.
     * @return the best-matching asset, or {@code null} if none match.
     */
    @Nullable
    private static DungeonFrameworkInstanceObjectivePoolAsset findBestPoolForDungeon(@Nonnull String dungeonId) {
        DungeonFrameworkInstanceObjectivePoolAsset best = null;
        // Starting at Integer.MIN_VALUE lets any score, even a negative one from a wildcard-heavy
        // pattern, replace the initial null.
        int bestScore = Integer.MIN_VALUE;

        for (DungeonFrameworkInstanceObjectivePoolAsset asset : DungeonFrameworkInstanceObjectivePoolAsset.getAssetMap().getAssetMap().values()) {
            String pattern = asset.getInstanceIdPattern();

            // Blank patterns are never matched, so such assets are not candidates for any dungeon.
            if (pattern.isBlank()) {
                continue;
            }

            // Patterns StringUtil treats as globs are glob-matched; all others must equal the
            // dungeon id exactly.
            boolean matches = StringUtil.isGlobPattern(pattern)
                    ? StringUtil.isGlobMatching(pattern, dungeonId)
                    : pattern.equals(dungeonId);

            if (!matches) {
                continue;
            }

            int score = scorePattern(pattern);

            // Strictly greater, so on equal scores the first asset met in the map's iteration
            // order is kept.
            if (score > bestScore) {
                bestScore = score;
                best = asset;
            }
        }

        return best;
    }

    /**
     * Finds the least specific (lowest scoring) asset matching the dungeon ID, for use as a fallback pool.
     *
     * @param dungeonId the dungeon/instance ID to match against.
     * @return the least specific matching asset, or {@code null} if none match.
     */
    @Nullable
    private static DungeonFrameworkInstanceObjectivePoolAsset findGlobalPool(@Nonnull String dungeonId) {
        DungeonFrameworkInstanceObjectivePoolAsset fallback = null;
        // Mirror of findBestPoolForDungeon that starts at Integer.MAX_VALUE and keeps the lowest
        // score instead, with the same first-wins rule on ties.
        int fallbackScore = Integer.MAX_VALUE;

        for (DungeonFrameworkInstanceObjectivePoolAsset asset : DungeonFrameworkInstanceObjectivePoolAsset.getAssetMap().getAssetMap().values()) {
            String pattern = asset.getInstanceIdPattern();

            if (pattern.isBlank()) {
                continue;
            }

            boolean matches = StringUtil.isGlobPattern(pattern)
                    ? StringUtil.isGlobMatching(pattern, dungeonId)
                    : pattern.equals(dungeonId);

            if (!matches) {
                continue;
            }

            int score = scorePattern(pattern);

            if (score < fallbackScore) {
                fallbackScore = score;
                fallback = asset;
            }
        }

        return fallback;
    }

    /**
     * Merges the specific pool for an item with the global fallback pool.
     * Global entries are appended only for objective IDs not already present in the specific pool.
     */
    @Nonnull
    private static DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry[] getMergedPool(
            @Nonnull String itemId,
            @Nonnull DungeonFrameworkInstanceObjectivePoolAsset primaryAsset,
            @Nullable DungeonFrameworkInstanceObjectivePoolAsset supplementAsset) {
        DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry[] specific = primaryAsset.getPool(itemId);
        DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry[] global = supplementAsset != null ? supplementAsset.getPool(itemId) : null;

        if (specific == null && global == null) {
            // An empty array rather than null lets the caller skip the item with a length check.
            return new DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry[0];
        }
        if (specific == null) {
            // When only one side has a pool, that asset's own array is returned as is; the caller
            // only reads it.
            return global;
        }
        if (global == null) {
            return specific;
        }

        // Keys are objective ids and insertion order is kept, so specific entries come first and
        // putIfAbsent drops a global entry whose id the specific pool already has, keeping the
        // specific weight; a repeated id within the specific pool keeps its first position but the
        // later entry.
        LinkedHashMap<String, DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry> merged = new LinkedHashMap<>();

        for (DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry entry : specific) {
            merged.put(entry.getObjectiveId(), entry);
        }
        for (DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry entry : global) {
            merged.putIfAbsent(entry.getObjectiveId(), entry);
        }

        return merged.values().toArray(new DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry[0]);
    }

    /**
     * Scores a glob pattern for specificity. Higher score = more specific.
     * Score = pattern length * 10, minus 100 per wildcard character.
     */
    private static int scorePattern(@Nonnull String pattern) {
        int wildcards = 0;

        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?') {
                wildcards++;
            }
        }

        // Each wildcard outweighs ten literal characters: "crypt_01" scores 80 while "crypt_*"
        // scores 70 - 100 = -30, so for dungeon id crypt_01 the first is the best pool and the
        // second the global pool.
        return pattern.length() * 10 - wildcards * 100;
    }

    /**
     * Picks a random objective ID from the pool, weighted by WeightedObjectiveEntry.weight.
     *
     * @param pool the weighted objective entries to pick from.
     * @param exclude objective IDs to exclude (already attempted for this item).
     * @return a randomly selected objective ID, or {@code null} if all are excluded.
     */
    @Nullable
    private static String pickWeightedRandom(
            @Nonnull List<DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry> pool,
            @Nonnull Set<String> exclude) {
        // Excluded ids are filtered out first, so weights are summed only over entries still
        // eligible.
        List<DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry> available = pool.stream()
                .filter(e -> !exclude.contains(e.getObjectiveId()))
                .toList();

        if (available.isEmpty()) {
            return null;
        }

        int total = 0;

        for (DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry entry : available) {
            total += entry.getWeight();
        }

        // A total of zero or less, from all-zero or negative weights, cannot be passed to nextInt,
        // so the first available entry is returned instead.
        if (total <= 0) {
            return available.getFirst().getObjectiveId();
        }

        // roll lies in [0, total) and each entry owns a span as wide as its weight: weights 3 and
        // 1 give total 4, rolls 0 to 2 pick the first and roll 3 picks the second.
        int roll = ThreadLocalRandom.current().nextInt(total);
        int cumulative = 0;

        for (DungeonFrameworkInstanceObjectivePoolAsset.WeightedObjectiveEntry entry : available) {
            cumulative += entry.getWeight();

            if (roll < cumulative) {
                return entry.getObjectiveId();
            }
        }

        return available.getLast().getObjectiveId();
    }

    /**
     * Handles active instance objectives when the player is in a non-dungeon world: objectives with a
     * leave task have it triggered, the others (and those without loaded data or tasks) are cancelled.
     *
     * @param playerRef the player entity reference.
     * @param store the entity store the player belongs to.
     */
    private static void handlePlayerLeavingDungeon(@Nonnull Ref<EntityStore> playerRef, @Nonnull Store<EntityStore> store) {
        ObjectivePlugin objectivePlugin = ObjectivePlugin.get();
        ObjectiveDataStore dataStore = objectivePlugin.getObjectiveDataStore();

        // Without a data store no objective state can be read, so nothing is resolved.
        if (dataStore == null) {
            return;
        }

        Player player = store.getComponent(playerRef, Player.getComponentType());

        if (player == null) {
            return;
        }

        Set<UUID> activeUUIDs = player.getPlayerConfigData().getActiveObjectiveUUIDs();

        if (activeUUIDs.isEmpty()) {
            return;
        }

        // Iterates a copy so cancelling or triggering objectives inside the loop does not alter
        // the set being iterated.
        for (UUID objectiveUUID : new ArrayList<>(activeUUIDs)) {
            Objective objective = dataStore.getObjective(objectiveUUID);

            // An active id with no loaded objective is cancelled before the category check, so
            // this applies to objectives of any category.
            if (objective == null) {
                objectivePlugin.cancelObjective(objectiveUUID, store);
                continue;
            }

            if (!CONTRACT_CATEGORY.equals(objective.getObjectiveHistoryData().getCategory())) {
                continue;
            }

            ObjectiveTask[] tasks = objective.getCurrentTasks();

            // An objective without current tasks has no leave task to run, so it is cancelled.
            if (tasks == null) {
                objectivePlugin.cancelObjective(objectiveUUID, store);
                continue;
            }

            LeaveInstanceObjectiveTask leaveTask = null;

            // Only the first leave task among the current tasks is used.
            for (ObjectiveTask task : tasks) {
                if (task instanceof LeaveInstanceObjectiveTask) {
                    leaveTask = (LeaveInstanceObjectiveTask) task;
                    break;
                }
            }

            // Contract objectives without a leave task are cancelled; those with one hand the
            // outcome to triggerLeave.
            if (leaveTask == null) {
                objectivePlugin.cancelObjective(objectiveUUID, store);
            } else {
                leaveTask.triggerLeave(objective, store);
            }
        }
    }
}
