// Part of the stand-in for the game server API: how often a barter shop restocks, in game days.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class RefreshInterval {
    public static final BuilderCodec<RefreshInterval> CODEC = BuilderCodec.builder(RefreshInterval.class, RefreshInterval::new)
            .append(new KeyedCodec<>("Days", Codec.INTEGER, true), (r, v) -> r.days = v, r -> r.days).add()
            .build();
    private int days = 1;

    public int getDays() { return days; }
}
