// Part of the stand-in for the game server API: a node of a drop list, picked by its "Type"; rolling it adds the items it drops.
package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.Random;

public abstract class ItemDropContainer {
    /** The container types by "Type"; ItemDropList registers them. */
    public static final CodecMapCodec<ItemDropContainer> CODEC = new CodecMapCodec<>("Type");
    protected static final BuilderCodec<ItemDropContainer> BASE_CODEC = BuilderCodec.builder(ItemDropContainer.class, null)
            .append(new KeyedCodec<>("Weight", Codec.DOUBLE, true), (c, v) -> c.weight = v, c -> c.weight).add()
            .build();
    private double weight = 100;

    /** Within a Multiple container, the percent chance to drop per draw; within a Choice container, the relative chance to be picked. */
    public double getWeight() { return weight; }

    /** Rolls this container once, adding what it drops to {@code drops}. */
    public abstract void collectDrops(Random random, List<ItemStack> drops);

    /** A whole number from {@code min} to {@code max}, both included. */
    protected static int roll(Random random, int min, int max) {
        return max > min ? min + random.nextInt(max - min + 1) : min;
    }
}
