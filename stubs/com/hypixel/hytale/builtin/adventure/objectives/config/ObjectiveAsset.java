// Part of the stand-in for the game server API: an objective (Objective/Objectives/<Id>.json): task sets done in order, then its completions.
package com.hypixel.hytale.builtin.adventure.objectives.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.builtin.adventure.objectives.config.completion.ObjectiveCompletionAsset;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;

public class ObjectiveAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, ObjectiveAsset>> {
    public static final AssetBuilderCodec<String, ObjectiveAsset> CODEC = AssetBuilderCodec.builder(ObjectiveAsset.class, ObjectiveAsset::new,
                    Codec.STRING, (o, id) -> o.id = id, o -> o.id, (o, d) -> o.data = d, o -> o.data)
            .append(new KeyedCodec<>("Category", Codec.STRING, true), (o, v) -> o.category = v, o -> o.category).add()
            .append(new KeyedCodec<>("TaskSets", new ArrayCodec<>(TaskSet.CODEC, TaskSet[]::new)), (o, v) -> o.taskSets = v, o -> o.taskSets).add()
            .append(new KeyedCodec<>("Completions", new ArrayCodec<>(ObjectiveCompletionAsset.CODEC, ObjectiveCompletionAsset[]::new), true),
                    (o, v) -> o.completions = v, o -> o.completions).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(ObjectiveAsset.class, new DefaultAssetMap<String, ObjectiveAsset>())
                .setPath("Objective/Objectives").setCodec(CODEC).loadsAfter(ItemDropList.class).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private String category;
    private TaskSet[] taskSets = new TaskSet[0];
    private ObjectiveCompletionAsset[] completions = new ObjectiveCompletionAsset[0];

    public static DefaultAssetMap<String, ObjectiveAsset> getAssetMap() {
        return AssetRegistry.<String, ObjectiveAsset, DefaultAssetMap<String, ObjectiveAsset>>getAssetStore(ObjectiveAsset.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    public String getCategory() { return category; }
    public TaskSet[] getTaskSets() { return taskSets; }
    public ObjectiveCompletionAsset[] getCompletions() { return completions; }

    /** Tasks that run together; the next set starts when all are done. */
    public static class TaskSet {
        public static final BuilderCodec<TaskSet> CODEC = BuilderCodec.builder(TaskSet.class, TaskSet::new)
                .append(new KeyedCodec<>("Tasks", new ArrayCodec<>(ObjectiveTaskAsset.CODEC, ObjectiveTaskAsset[]::new)), (s, v) -> s.tasks = v, s -> s.tasks).add()
                .build();
        private ObjectiveTaskAsset[] tasks = new ObjectiveTaskAsset[0];

        public ObjectiveTaskAsset[] getTasks() { return tasks; }
    }
}
