// Part of the stand-in for the game server API: an item and quantity given or asked for in a barter trade.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class BarterItemStack {
    public static final BuilderCodec<BarterItemStack> CODEC = BuilderCodec.builder(BarterItemStack.class, BarterItemStack::new)
            .append(new KeyedCodec<>("ItemId", Codec.STRING), (s, v) -> s.itemId = v, s -> s.itemId).add()
            .append(new KeyedCodec<>("Quantity", Codec.INTEGER, true), (s, v) -> s.quantity = v, s -> s.quantity).add()
            .build();
    private String itemId;
    private int quantity = 1;

    private BarterItemStack() {
    }

    public BarterItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
}
