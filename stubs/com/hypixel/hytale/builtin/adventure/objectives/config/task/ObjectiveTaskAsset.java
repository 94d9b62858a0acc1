// Part of the stand-in for the game server API: the configuration of one task of an objective, picked by its "Type".
package com.hypixel.hytale.builtin.adventure.objectives.config.task;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

public abstract class ObjectiveTaskAsset {
    /** The task types by "Type"; ObjectivePlugin.registerTask adds them. */
    public static final CodecMapCodec<ObjectiveTaskAsset> CODEC = new CodecMapCodec<>("Type");
    public static final BuilderCodec<ObjectiveTaskAsset> BASE_CODEC = BuilderCodec.builder(ObjectiveTaskAsset.class, null)
            .append(new KeyedCodec<>("DescriptionId", Codec.STRING, true), (t, v) -> t.descriptionId = v, t -> t.descriptionId).add()
            .build();
    private String descriptionId;

    protected ObjectiveTaskAsset() {
    }

    public abstract TaskScope getTaskScope();

    /** Whether {@code other} configures the same task as this one. */
    protected abstract boolean matchesAsset0(ObjectiveTaskAsset other);

    /** "DescriptionId" when set, else the task's key by its place in the objective. */
    public String getDescriptionKey(String objectiveId, int taskSetIndex, int taskIndex) {
        return descriptionId != null ? descriptionId
                : "server.objectives." + objectiveId + ".taskSet." + taskSetIndex + ".task." + taskIndex;
    }

    /** Whom the task's progress belongs to. */
    public enum TaskScope { PLAYER }
}
