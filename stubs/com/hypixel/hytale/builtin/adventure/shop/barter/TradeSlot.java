// Part of the stand-in for the game server API: a place in a barter shop filled, at each restock, by Count trades drawn from its pool.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TradeSlot {
    public static final BuilderCodec<TradeSlot> CODEC = BuilderCodec.builder(TradeSlot.class, TradeSlot::new)
            .append(new KeyedCodec<>("Trades", new ArrayCodec<>(BarterTrade.CODEC, BarterTrade[]::new)), (s, v) -> s.trades = v, s -> s.trades).add()
            .append(new KeyedCodec<>("Count", Codec.INTEGER, true), (s, v) -> s.count = v, s -> s.count).add()
            .build();
    private BarterTrade[] trades = new BarterTrade[0];
    private int count = 1;

    /** {@code count} different trades of the pool, drawn at random. */
    public List<BarterTrade> resolve(Random random) {
        List<BarterTrade> pool = new ArrayList<>(Arrays.asList(trades));
        Collections.shuffle(pool, random);
        return pool.subList(0, Math.min(count, pool.size()));
    }
}
