// Part of the stand-in for the game server API: a drop-list node drawn MinCount..MaxCount times; per draw each child drops with chance Weight/100.
package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.Random;

public class MultipleItemDropContainer extends ItemDropContainer {
    public static final BuilderCodec<MultipleItemDropContainer> CODEC = BuilderCodec.builder(MultipleItemDropContainer.class, MultipleItemDropContainer::new, BASE_CODEC)
            .append(new KeyedCodec<>("Containers", new ArrayCodec<>(ItemDropContainer.CODEC, ItemDropContainer[]::new)), (c, v) -> c.containers = v, c -> c.containers).add()
            .append(new KeyedCodec<>("MinCount", Codec.INTEGER, true), (c, v) -> c.minCount = v, c -> c.minCount).add()
            .append(new KeyedCodec<>("MaxCount", Codec.INTEGER, true), (c, v) -> c.maxCount = v, c -> c.maxCount).add()
            .build();
    private ItemDropContainer[] containers = new ItemDropContainer[0];
    private int minCount = 1;
    private int maxCount = 1;

    @Override
    public void collectDrops(Random random, List<ItemStack> drops) {
        int draws = roll(random, minCount, maxCount);
        for (int draw = 0; draw < draws; draw++) {
            for (ItemDropContainer child : containers) {
                if (random.nextDouble() * 100 < child.getWeight()) child.collectDrops(random, drops);
            }
        }
    }
}
