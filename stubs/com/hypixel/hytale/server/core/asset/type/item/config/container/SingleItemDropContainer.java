// Part of the stand-in for the game server API: a drop-list node that drops one item stack.
package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.Random;

public class SingleItemDropContainer extends ItemDropContainer {
    public static final BuilderCodec<SingleItemDropContainer> CODEC = BuilderCodec.builder(SingleItemDropContainer.class, SingleItemDropContainer::new, BASE_CODEC)
            .append(new KeyedCodec<>("Item", ItemDrop.CODEC), (c, v) -> c.drop = v, c -> c.drop).add()
            .build();
    private ItemDrop drop;

    public ItemDrop getDrop() { return drop; }

    @Override
    public void collectDrops(Random random, List<ItemStack> drops) {
        if (drop == null || drop.getItemId() == null) return;
        int quantity = roll(random, drop.getQuantityMin(), drop.getQuantityMax());
        if (quantity > 0) drops.add(new ItemStack(drop.getItemId(), quantity));
    }
}
