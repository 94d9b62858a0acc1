// Part of the stand-in for the game server API: a drop-list node that rolls another drop list.
package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.Random;

public class DroplistItemDropContainer extends ItemDropContainer {
    public static final BuilderCodec<DroplistItemDropContainer> CODEC = BuilderCodec.builder(DroplistItemDropContainer.class, DroplistItemDropContainer::new, BASE_CODEC)
            .append(new KeyedCodec<>("DroplistId", Codec.STRING), (c, v) -> c.droplistId = v, c -> c.droplistId).add()
            .build();
    private String droplistId;

    @Override
    public void collectDrops(Random random, List<ItemStack> drops) {
        ItemDropList list = ItemDropList.getAssetMap().getAsset(droplistId);
        if (list != null && list.getContainer() != null) list.getContainer().collectDrops(random, drops);
    }
}
