// Part of the stand-in for the game server API: a task done once something has happened "Count" times.
package com.hypixel.hytale.builtin.adventure.objectives.config.task;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public abstract class CountObjectiveTaskAsset extends ObjectiveTaskAsset {
    public static final BuilderCodec<CountObjectiveTaskAsset> CODEC = BuilderCodec.builder(CountObjectiveTaskAsset.class, null, BASE_CODEC)
            .append(new KeyedCodec<>("Count", Codec.INTEGER, true), (t, v) -> t.count = v, t -> t.count).add()
            .build();
    private int count = 1;

    protected CountObjectiveTaskAsset() {
    }

    public int getCount() { return count; }
}
