/*
 * Describes one armor set bonus loaded as a JSON asset: groups of item ids that must be worn, the
 * effect to grant, and optional night and moon-phase conditions. CODEC maps the JSON keys onto
 * private fields with setter and getter lambdas. The asset store is looked up on first use and
 * cached for lookups by id. SetBonusApplySystem reads these getters. Each inner array of
 * RequiredItems is a set of alternatives, and one item from every group must be worn for the bonus
 * to match.
 */
package com.evvoria.dungeonframework.features.setbonus;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/**
 * Armor set bonus asset. Grants one configured effect when an item from every
 * required group is equipped and conditions are met, such as night-only or
 * moon phase checks.
 */
public final class DungeonFrameworkSetBonusAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkSetBonusAsset>> {
    /**
     * The asset builder handles the id and extra info. Each appended entry pairs a decode setter
     * with a getter used when encoding.
     */
    public static final AssetBuilderCodec<String, DungeonFrameworkSetBonusAsset> CODEC =
            AssetBuilderCodec.builder(
                    DungeonFrameworkSetBonusAsset.class,
                    DungeonFrameworkSetBonusAsset::new,
                    Codec.STRING,
                    (asset, id) -> asset.id = id,
                    asset -> asset.id,
                    (asset, data) -> asset.extraData = data,
                    asset -> asset.extraData)
                    .append(new KeyedCodec<>("RequiredItems", new ArrayCodec<>(new ArrayCodec<>(Codec.STRING, String[]::new), String[][]::new)),
                            (asset, value) -> {
                                // A null array keeps the empty default, so getRequiredItems never
                                // returns null. An empty outer array means the apply system never
                                // matches this bonus.
                                if (value != null) {
                                    asset.requiredItems = value;
                                }
                            },
                            asset -> asset.requiredItems)
                    .add()
                    .append(new KeyedCodec<>("EffectId", Codec.STRING),
                            (asset, value) -> asset.effectId = value,
                            asset -> asset.effectId).add()
                    .append(new KeyedCodec<>("RequireNight", Codec.BOOLEAN, true),
                            (asset, value) -> {
                                // Null keeps the default false, so night is required only when the
                                // JSON sets it.
                                if (value != null) {
                                    asset.requireNight = value;
                                }
                            },
                            asset -> asset.requireNight).add()
                    .append(new KeyedCodec<>("MoonPhases", new ArrayCodec<>(Codec.INTEGER, Integer[]::new), true),
                            (asset, value) -> {
                                // JSON integers arrive boxed and are copied into a primitive
                                // array, and the getter below boxes them back. Null keeps the
                                // empty array, which the apply system treats as accepting any moon
                                // phase.
                                if (value == null) return;
                                int[] arr = new int[value.length];
                                for (int i = 0; i < value.length; i++) arr[i] = value[i];
                                asset.moonPhases = arr;
                            },
                            asset -> {
                                Integer[] arr = new Integer[asset.moonPhases.length];
                                for (int i = 0; i < asset.moonPhases.length; i++) arr[i] = asset.moonPhases[i];
                                return arr;
                            }).add()
                    .build();

    /**
     * Null until the first getAssetStore call, which caches the registry's store here.
     */
    private static AssetStore<String, DungeonFrameworkSetBonusAsset, DefaultAssetMap<String, DungeonFrameworkSetBonusAsset>> ASSET_STORE;

    private AssetExtraInfo.Data extraData;
    private String id;
    @Nonnull
    private String[][] requiredItems = new String[0][];
    /**
     * Null when EffectId is absent. The apply system then grants nothing for a match but still
     * records the bonus as active.
     */
    private String effectId;
    private boolean requireNight = false;
    @Nonnull
    private int[] moonPhases = new int[0];

    @Override
    public @Nonnull String getId() {
        return id;
    }

    public @Nonnull String[][] getRequiredItems() {
        return requiredItems;
    }

    public String getEffectId() {
        return effectId;
    }

    public boolean isRequireNight() {
        return requireNight;
    }

    public @Nonnull int[] getMoonPhases() {
        return moonPhases;
    }

    public static AssetStore<String, DungeonFrameworkSetBonusAsset, DefaultAssetMap<String, DungeonFrameworkSetBonusAsset>> getAssetStore() {
        // The registry is consulted only on first use, and the cached store is reused on every
        // later call.
        if (ASSET_STORE == null) {
            ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkSetBonusAsset.class);
        }

        return ASSET_STORE;
    }

    /**
     * Used by the apply system both to resolve a bonus by id and to iterate every registered
     * bonus.
     */
    public static DefaultAssetMap<String, DungeonFrameworkSetBonusAsset> getAssetMap() {
        return getAssetStore().getAssetMap();
    }
}
