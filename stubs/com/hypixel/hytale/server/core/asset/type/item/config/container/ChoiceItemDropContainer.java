// Part of the stand-in for the game server API: a drop-list node rolled RollsMin..RollsMax times; each roll picks one child by weight.
package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.Random;
import java.util.function.ObjDoubleConsumer;

public class ChoiceItemDropContainer extends ItemDropContainer {
    public static final BuilderCodec<ChoiceItemDropContainer> CODEC = BuilderCodec.builder(ChoiceItemDropContainer.class, ChoiceItemDropContainer::new, BASE_CODEC)
            .append(new KeyedCodec<>("Containers", new ArrayCodec<>(ItemDropContainer.CODEC, ItemDropContainer[]::new)),
                    (c, v) -> c.containers = new WeightedContainers(v), c -> c.containers.entries).add()
            .append(new KeyedCodec<>("RollsMin", Codec.INTEGER, true), (c, v) -> c.rollsMin = v, c -> c.rollsMin).add()
            .append(new KeyedCodec<>("RollsMax", Codec.INTEGER, true), (c, v) -> c.rollsMax = v, c -> c.rollsMax).add()
            .build();
    private WeightedContainers containers = new WeightedContainers(new ItemDropContainer[0]);
    private int rollsMin = 1;
    private int rollsMax = 1;

    @Override
    public void collectDrops(Random random, List<ItemStack> drops) {
        int rolls = roll(random, rollsMin, rollsMax);
        for (int i = 0; i < rolls; i++) {
            ItemDropContainer picked = containers.pick(random);
            if (picked != null) picked.collectDrops(random, drops);
        }
    }

    /** The children with their weights. */
    public static final class WeightedContainers {
        private final ItemDropContainer[] entries;

        WeightedContainers(ItemDropContainer[] entries) {
            this.entries = entries;
        }

        public void forEachEntry(ObjDoubleConsumer<ItemDropContainer> action) {
            for (ItemDropContainer entry : entries) action.accept(entry, entry.getWeight());
        }

        /** A child chosen with chance weight / total weight; null when no child has weight. */
        ItemDropContainer pick(Random random) {
            double total = 0;
            for (ItemDropContainer entry : entries) total += Math.max(0, entry.getWeight());
            if (total <= 0) return null;
            double at = random.nextDouble() * total;
            for (ItemDropContainer entry : entries) {
                at -= Math.max(0, entry.getWeight());
                if (at < 0) return entry;
            }
            return entries[entries.length - 1];
        }
    }
}
