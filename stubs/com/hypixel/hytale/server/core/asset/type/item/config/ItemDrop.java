// Part of the stand-in for the game server API: one item of a drop list, with its quantity range.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class ItemDrop {
    public static final BuilderCodec<ItemDrop> CODEC = BuilderCodec.builder(ItemDrop.class, ItemDrop::new)
            .append(new KeyedCodec<>("ItemId", Codec.STRING), (d, v) -> d.itemId = v, d -> d.itemId).add()
            .append(new KeyedCodec<>("QuantityMin", Codec.INTEGER, true), (d, v) -> d.quantityMin = v, d -> d.quantityMin).add()
            .append(new KeyedCodec<>("QuantityMax", Codec.INTEGER, true), (d, v) -> d.quantityMax = v, d -> d.quantityMax).add()
            .build();
    private String itemId;
    private int quantityMin = 1;
    private int quantityMax = 1;

    public String getItemId() { return itemId; }
    public int getQuantityMin() { return quantityMin; }
    public int getQuantityMax() { return quantityMax; }
}
