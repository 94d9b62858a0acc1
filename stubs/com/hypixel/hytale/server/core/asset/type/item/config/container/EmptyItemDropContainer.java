// Part of the stand-in for the game server API: a drop-list node that drops nothing.
package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.Random;

public class EmptyItemDropContainer extends ItemDropContainer {
    public static final BuilderCodec<EmptyItemDropContainer> CODEC = BuilderCodec.builder(EmptyItemDropContainer.class, EmptyItemDropContainer::new, BASE_CODEC).build();

    @Override
    public void collectDrops(Random random, List<ItemStack> drops) {
    }
}
