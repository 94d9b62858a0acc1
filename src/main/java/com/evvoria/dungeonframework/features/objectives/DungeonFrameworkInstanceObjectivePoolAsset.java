/*
 * Defines a JSON asset that maps contract item ids to weighted lists of objective ids, scoped to
 * dungeon instances by an instance id pattern. The static initialiser builds the codec that reads
 * InstanceIdPattern and ItemIdObjectivePools, keeping an empty string and an empty map in place of
 * absent or null values so the getters never see null fields. Loaded assets are reached through
 * the lazily cached asset store and its map. The instance objective system scans that map to
 * choose pools, then queries each chosen asset per item id with getPool.
 */
package com.evvoria.dungeonframework.features.objectives;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DungeonFrameworkInstanceObjectivePoolAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkInstanceObjectivePoolAsset>> {
    @Nonnull
    public static final AssetBuilderCodec<String, DungeonFrameworkInstanceObjectivePoolAsset> CODEC;
    @Nonnull
    public static final ValidatorCache<String> VALIDATOR_CACHE;

    /**
     * Null until the first getAssetStore call; the registry result is cached here afterwards and
     * this class never clears it.
     */
    private static AssetStore<String, DungeonFrameworkInstanceObjectivePoolAsset, DefaultAssetMap<String, DungeonFrameworkInstanceObjectivePoolAsset>> ASSET_STORE;

    private AssetExtraInfo.Data extraData;
    private String id;
    /**
     * Empty by default, and the objective system skips assets whose pattern is blank, so an asset
     * without InstanceIdPattern is never selected for any dungeon.
     */
    private String instanceIdPattern = "";
    /**
     * Keyed by contract item id, each value being the candidate objective list for one contract
     * item; starts as an immutable empty map and is only ever replaced by a decoded map.
     */
    private Map<String, WeightedObjectiveEntry[]> poolsByItemId = Collections.emptyMap();

    /**
     * Package-private no-argument constructor used as the codec's factory; fields keep their
     * defaults until decoding sets them.
     */
    DungeonFrameworkInstanceObjectivePoolAsset() {
    }

    @Nonnull
    public static AssetStore<String, DungeonFrameworkInstanceObjectivePoolAsset, DefaultAssetMap<String, DungeonFrameworkInstanceObjectivePoolAsset>> getAssetStore() {
        if (ASSET_STORE == null) {
            ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkInstanceObjectivePoolAsset.class);
        }
        return ASSET_STORE;
    }

    @Nonnull
    public static DefaultAssetMap<String, DungeonFrameworkInstanceObjectivePoolAsset> getAssetMap() {
        return getAssetStore().getAssetMap();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Nonnull
    public String getInstanceIdPattern() {
        // Guards against null even though afterDecode already normalises the field, so callers can
        // call isBlank on the result without their own null check.
        return this.instanceIdPattern == null ? "" : this.instanceIdPattern;
    }

    @Nullable
    public WeightedObjectiveEntry[] getPool(@Nonnull String itemId) {
        // Returns null, not an empty array, for an item id with no entry; getMergedPool treats
        // that null as having no pool on this side.
        return this.poolsByItemId.get(itemId);
    }

    static {
        // The decoded value is an array of entries per item id.
        final ArrayCodec<WeightedObjectiveEntry> entryArrayCodec = new ArrayCodec<>(WeightedObjectiveEntry.CODEC,
                WeightedObjectiveEntry[]::new);
        final MapCodec<WeightedObjectiveEntry[], Map<String, WeightedObjectiveEntry[]>> poolsMapCodec = new MapCodec<>(entryArrayCodec,
                Object2ObjectOpenHashMap::new, true);

        // @formatter:off
        CODEC = AssetBuilderCodec.builder(DungeonFrameworkInstanceObjectivePoolAsset.class,
                                DungeonFrameworkInstanceObjectivePoolAsset::new, Codec.STRING,
                                (asset, value) -> asset.id = value,
                                asset -> asset.id,
                                (asset, data) -> asset.extraData = data,
                        asset -> asset.extraData)
                .append(new KeyedCodec<>("InstanceIdPattern", Codec.STRING, true),
                        (asset, value) -> {
                            // A present but null value leaves the empty-string default in place
                            // instead of storing null.
                            if (value != null) {
                                asset.instanceIdPattern = value;
                            }
                        },
                        asset -> asset.instanceIdPattern).add()
                .append(new KeyedCodec<>("ItemIdObjectivePools", poolsMapCodec, true),
                        (asset, value) -> {
                            // Same null guard as the pattern: a null map keeps the empty default
                            // so getPool can call get without a null check.
                            if (value != null) {
                                asset.poolsByItemId = value;
                            }
                        },
                        asset -> asset.poolsByItemId).add()
                .afterDecode(asset -> {
                    // Final normalisation after all keys are read, covering any path that still
                    // left either field null.
                    if (asset.instanceIdPattern == null) {
                        asset.instanceIdPattern = "";
                    }
                    if (asset.poolsByItemId == null) {
                        asset.poolsByItemId = Collections.emptyMap();
                    }
                }).build();
        // @formatter:on

        VALIDATOR_CACHE = new ValidatorCache<>(
                new AssetKeyValidator<>(DungeonFrameworkInstanceObjectivePoolAsset::getAssetStore));
    }

    /**
     * One candidate objective in a pool together with its relative weight for random selection.
     */
    public static final class WeightedObjectiveEntry {
        @Nonnull
        public static final BuilderCodec<WeightedObjectiveEntry> CODEC;

        private String objectiveId = "";
        /**
         * A default weight of 1 makes entries without Weight equally likely; pickWeightedRandom
         * sums these, so weights 1, 1 and 2 give the third entry half of all draws.
         */
        private int weight = 1;

        private WeightedObjectiveEntry() {
        }

        public String getObjectiveId() {
            return this.objectiveId;
        }

        public int getWeight() {
            return this.weight;
        }

        static {
            // @formatter:off
            CODEC = BuilderCodec.builder(WeightedObjectiveEntry.class, WeightedObjectiveEntry::new)
                    .append(new KeyedCodec<>("ObjectiveId", Codec.STRING),
                            (entry, value) -> entry.objectiveId = value,
                            entry -> entry.objectiveId).add()
                    .append(new KeyedCodec<>("Weight", Codec.INTEGER, true),
                            (entry, value) -> {
                                // An absent or null Weight keeps the default of 1 rather than
                                // becoming zero.
                                if (value != null) {
                                    entry.weight = value;
                                }
                            },
                            entry -> entry.weight).add().build();
            // @formatter:on
        }
    }
}
