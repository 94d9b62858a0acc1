// Part of the stand-in for the game server API: one trade of a barter shop (inputs for an output, up to a stock per restock).
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class BarterTrade {
    public static final BuilderCodec<BarterTrade> CODEC = BuilderCodec.builder(BarterTrade.class, BarterTrade::new)
            .append(new KeyedCodec<>("Output", BarterItemStack.CODEC), (t, v) -> t.output = v, t -> t.output).add()
            .append(new KeyedCodec<>("Input", new ArrayCodec<>(BarterItemStack.CODEC, BarterItemStack[]::new)), (t, v) -> t.input = v, t -> t.input).add()
            .append(new KeyedCodec<>("Stock", Codec.INTEGER, true), (t, v) -> t.maxStock = v, t -> t.maxStock).add()
            .build();
    private BarterItemStack output;
    private BarterItemStack[] input = new BarterItemStack[0];
    private int maxStock = 1;

    private BarterTrade() {
    }

    public BarterTrade(BarterItemStack output, BarterItemStack[] input, int maxStock) {
        this.output = output;
        this.input = input;
        this.maxStock = maxStock;
    }

    public BarterItemStack getOutput() { return output; }
    public BarterItemStack[] getInput() { return input; }
    /** How many times the trade can be made between restocks. */
    public int getMaxStock() { return maxStock; }
}
