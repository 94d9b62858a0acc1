package com.evvoria.dungeonframework.features.shop.preview;

import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ChoiceItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.DroplistItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.EmptyItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.MultipleItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.SingleItemDropContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ObjDoubleConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Estimates per-draw reward odds (probability and quantity range) for a drop list, for display.
 *
 * <p>Container fields that aren't exposed (child containers, counts, roll ranges, referenced droplist
 * ids) are read off the live {@link ItemDropList} asset via reflection. Nested droplist references are
 * expanded recursively with multiplied probabilities; each referenced list is expanded at most once.
 *
 * <p>{@link MultipleItemDropContainer} children are treated as independent gates,
 * {@link ChoiceItemDropContainer} children as weighted choices, and {@link SingleItemDropContainer} /
 * {@link EmptyItemDropContainer} as one item or nothing. Counts and rolls are replaced by the mean of
 * their min/max range, so the results are approximate and meant for UI display only.
 */
public final class DropListPreviewService {

    /**
     * One row for the shop's reward-odds list.
     *
     * @param itemId       the item id (e.g. {@code Weapon_Sword_Mithril})
     * @param quantityMin  inclusive lower bound of the per-draw stack quantity range
     * @param quantityMax  inclusive upper bound of the per-draw stack quantity range
     * @param probability  chance this item appears at least once in a single draw, in [0.0, 1.0]
     */
    public record RewardEntry(@Nonnull String itemId, int quantityMin, int quantityMax, double probability) {}

    private DropListPreviewService() {}

    /**
     * Expands the given droplist id into a flat per-draw reward list. Returns an empty list when the
     * droplist is missing or contains only an {@link EmptyItemDropContainer}.
     */
    @Nonnull
    public static List<RewardEntry> resolve(@Nullable String dropListId) {
        if (dropListId == null || dropListId.isEmpty()) return Collections.emptyList();
        ItemDropList list = ItemDropList.getAssetMap().getAsset(dropListId);
        if (list == null || list.getContainer() == null) return Collections.emptyList();

        Map<String, Accumulator> acc = new HashMap<>();
        // The root id is marked visited up front, so a list that refers back to itself is not
        // expanded again. A list reached a second time through another branch adds nothing on that
        // second path.
        Set<String> visitedLists = new HashSet<>(Set.of(dropListId));
        walk(list.getContainer(), 1.0, acc, visitedLists);
        return buildEntries(acc);
    }

    @Nonnull
    private static List<RewardEntry> buildEntries(@Nonnull Map<String, Accumulator> acc) {
        List<RewardEntry> out = new ArrayList<>(acc.size());
        for (Map.Entry<String, Accumulator> e : acc.entrySet()) {
            Accumulator a = e.getValue();
            // Contributions from several paths are summed, not combined as a union, so the total
            // can pass 1. For example, two paths of 0.7 each give 1.4, which is shown as 1.0.
            double p = Math.max(0.0, Math.min(1.0, a.probability));
            out.add(new RewardEntry(e.getKey(), a.qtyMin, a.qtyMax, p));
        }
        // Sorted with the most likely rewards first; the order of equal probabilities follows
        // HashMap iteration and is not fixed.
        out.sort((x, y) -> Double.compare(y.probability, x.probability));
        return out;
    }

    private static final class Accumulator {
        double probability = 0.0;
        /**
         * The MAX/MIN sentinels make the first merge always replace both bounds, and every stored
         * accumulator has had at least one merge.
         */
        int qtyMin = Integer.MAX_VALUE;
        int qtyMax = Integer.MIN_VALUE;

        void merge(double pAddition, int min, int max) {
            // Summing overstates the odds when one item is reachable from several branches;
            // buildEntries clamps the result.
            probability += pAddition;
            if (min < qtyMin) qtyMin = min;
            if (max > qtyMax) qtyMax = max;
        }
    }

    private static void walk(
        @Nonnull ItemDropContainer container,
        double parentP,
        @Nonnull Map<String, Accumulator> acc,
        @Nonnull Set<String> visitedLists) {

        // Branches that can no longer contribute are cut here, which also stops recursion into
        // them.
        if (parentP <= 0.0) return;

        switch (container) {
            case SingleItemDropContainer single -> {
                ItemDrop drop = single.getDrop();
                // A drop without an item id adds no row.
                if (drop.getItemId() == null) return;
                acc.computeIfAbsent(drop.getItemId(), s -> new Accumulator())
                    .merge(parentP, drop.getQuantityMin(), drop.getQuantityMax());
            }
            case MultipleItemDropContainer multi -> walkMultiple(multi, parentP, acc, visitedLists);
            case ChoiceItemDropContainer choice -> walkChoice(choice, parentP, acc, visitedLists);
            case DroplistItemDropContainer ref -> {
                String refId = getDroplistId(ref);
                // add() returns false for an id already expanded, so each referenced list is
                // walked at most once per resolve call.
                if (refId == null || !visitedLists.add(refId)) return;
                ItemDropList nested = ItemDropList.getAssetMap().getAsset(refId);
                if (nested == null || nested.getContainer() == null) return;
                walk(nested.getContainer(), parentP, acc, visitedLists);
            }
            case EmptyItemDropContainer ignored -> { /* nothing — contributes 0 to any item */ }
            default -> { /* unknown container type — skip */ }
        }
    }

    /**
     * UNION semantics: each child container is an independent gate with probability
     * {@code clamp(weight / 100, 0, 1)}. Over N expected draws (mean of minCount and maxCount), the
     * child's contribution is {@code 1 - (1 - gate)^N}.
     */
    private static void walkMultiple(
        @Nonnull MultipleItemDropContainer multi,
        double parentP,
        @Nonnull Map<String, Accumulator> acc,
        @Nonnull Set<String> visitedLists) {

        ItemDropContainer[] children = (ItemDropContainer[]) getContainersField(multi);
        if (children == null) return;

        // If a count field can't be read, getInt falls back to 1, so the container is treated as
        // one draw.
        int minCount = getInt(multi, "minCount");
        int maxCount = getInt(multi, "maxCount");
        // For example, minCount 1 and maxCount 3 give 2.0 expected draws; a fractional result is
        // kept as is.
        double expectedCount = (minCount + maxCount) / 2.0;

        for (ItemDropContainer child : children) {
            // Weight is read as a percentage: a weight of 25 gives a 0.25 gate, and weights at or
            // above 100 always pass.
            double childGate = Math.max(0.0, Math.min(1.0, child.getWeight() / 100.0));
            if (childGate <= 0.0) continue;
            // For example, gate 0.25 over 2 draws gives 1 - 0.75^2 = 0.4375. An expected count of
            // 0 gives 0, so walk skips the child.
            double pAtLeastOnce = 1.0 - Math.pow(1.0 - childGate, expectedCount);
            walk(child, parentP * pAtLeastOnce, acc, visitedLists);
        }
    }

    /**
     * WEIGHTED (LOTTERY) semantics: with T = sum of child weights, each child has per-roll gate
     * {@code p_i = weight_i / T}. Over N expected rolls, its contribution is {@code 1 - (1 - p_i)^N}.
     */
    private static void walkChoice(
        @Nonnull ChoiceItemDropContainer choice,
        double parentP,
        @Nonnull Map<String, Accumulator> acc,
        @Nonnull Set<String> visitedLists) {

        double totalWeight = sumChoiceWeights(choice);
        // When there are no weights or the map can't be read, the container adds nothing, and the
        // division below cannot be by zero.
        if (totalWeight <= 0.0) return;

        int rollsMin = getInt(choice, "rollsMin");
        int rollsMax = getInt(choice, "rollsMax");
        double rolls = (rollsMin + rollsMax) / 2.0;

        forEachChoiceEntry(choice, (child, weight) -> {
            // For example, weights 30 and 70 give 0.3 and 0.7 per roll; over 2 rolls the first
            // child gets 1 - 0.7^2 = 0.51.
            double pPerRoll = weight / totalWeight;
            if (pPerRoll <= 0.0) return;
            double pAtLeastOnce = 1.0 - Math.pow(1.0 - pPerRoll, rolls);
            walk(child, parentP * pAtLeastOnce, acc, visitedLists);
        });
    }

    private static double sumChoiceWeights(@Nonnull ChoiceItemDropContainer choice) {
        // A one-element array lets the lambda add to a local total.
        double[] total = {0.0};
        forEachChoiceEntry(choice, (container, weight) -> total[0] += weight);
        return total[0];
    }

    private static void forEachChoiceEntry(
        @Nonnull ChoiceItemDropContainer choice,
        @Nonnull ChoiceVisitor visitor) {

        // Any failure here, whether a missing field, a missing method or an exception during
        // iteration, ends the visit silently. Entries already passed to the visitor stay counted.
        try {
            Field f = ChoiceItemDropContainer.class.getDeclaredField("containers");
            f.setAccessible(true);
            Object map = f.get(choice);
            if (map == null) return;

            // Invoke the weighted map's forEachEntry(ObjDoubleConsumer) reflectively.
            Method forEachEntry = map.getClass().getMethod("forEachEntry", ObjDoubleConsumer.class);
            ObjDoubleConsumer<Object> consumer = (entry, weight) -> {
                // Map entries that are not containers are skipped.
                if (entry instanceof ItemDropContainer c) visitor.accept(c, weight);
            };
            forEachEntry.invoke(map, consumer);
        } catch (Throwable ignored) {
        }
    }

    @FunctionalInterface
    private interface ChoiceVisitor {
        void accept(@Nonnull ItemDropContainer child, double weight);
    }

    @Nullable
    private static String getDroplistId(@Nonnull DroplistItemDropContainer ref) {
        try {
            Field f = DroplistItemDropContainer.class.getDeclaredField("droplistId");
            f.setAccessible(true);
            return (String) f.get(ref);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int getInt(@Nonnull Object obj, @Nonnull String fieldName) {
        try {
            Field f = obj.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Throwable ignored) {
            return 1;
        }
    }

    @Nullable
    private static Object getContainersField(@Nonnull Object obj) {
        try {
            Field f = obj.getClass().getDeclaredField("containers");
            f.setAccessible(true);
            return f.get(obj);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
