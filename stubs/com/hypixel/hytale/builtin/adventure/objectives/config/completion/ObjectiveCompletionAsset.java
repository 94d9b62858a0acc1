// Part of the stand-in for the game server API: the configuration of what happens when an objective is done, picked by its "Type".
package com.hypixel.hytale.builtin.adventure.objectives.config.completion;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

public abstract class ObjectiveCompletionAsset {
    /** The completion types by "Type"; ObjectivePlugin.registerCompletion adds them. */
    public static final CodecMapCodec<ObjectiveCompletionAsset> CODEC = new CodecMapCodec<>("Type");
    public static final BuilderCodec<ObjectiveCompletionAsset> BASE_CODEC = BuilderCodec.builder(ObjectiveCompletionAsset.class, null).build();

    protected ObjectiveCompletionAsset() {
    }
}
