/*
 * Defines a JSON asset, keyed by the id of the barter shop it extends, that holds pools of
 * weighted items from which MutateBarterShop draws extra random trades. Decoding runs through
 * CODEC: the asset key string becomes id, and the "Pools" array is decoded element by element with
 * PoolConfig.CODEC, whose two item arrays in turn use PoolEntry.CODEC. The backing asset store is
 * fetched from AssetRegistry on first use and kept in a static field, and getAssetMap and
 * VALIDATOR_CACHE both reach the store through that accessor.
 */
package com.evvoria.dungeonframework.features.shop;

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
import com.hypixel.hytale.codec.validation.ValidatorCache;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Dungeon Framework mutate barter shop asset.
 * <p>
 * The asset id names the barter shop whose trades are extended.
 * <p>
 * Example JSON:
 * <pre><code>
 * {
 *   "Pools": [
 *     {
 *       "SlotCount": 2,
 *       "InputPool": [
 *         { "ItemId": "Plant_Crop_Rice_Item", "Weight": 40 },
 *         { "ItemId": "Plant_Fruit_Pineapple", "Weight": 10 }
 *       ],
 *       "OutputPool": [
 *         { "ItemId": "Ingredient_Lightning_Essence", "Weight": 20 },
 *         { "ItemId": "Ingredient_Plant_Essence", "Weight": 30 }
 *       ]
 *     }
 *   ]
 * }
 * </code></pre>
 */
public class DungeonFrameworkMutateBarterShopAsset
    implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkMutateBarterShopAsset>> {

    /**
     * One pool: for each of SlotCount slots, MutateBarterShop picks one InputPool entry and one
     * OutputPool entry by weight and turns the pair into a single trade; a SlotCount of zero or
     * less yields one slot.
     */
    public static class PoolConfig {

        /** How many random input/output trades to generate. */
        public int SlotCount = 1;

        /** Pool of items the player can sell to the shop. */
        public PoolEntry[] InputPool = new PoolEntry[0];

        /** Pool of items the shop can give to the player. */
        public PoolEntry[] OutputPool = new PoolEntry[0];

        /**
         * Both item arrays are decoded with ArrayCodec over PoolEntry.CODEC, with PoolEntry[]::new
         * creating the typed result array.
         */
        @Nonnull
        public static final BuilderCodec<PoolConfig> CODEC =
            BuilderCodec.builder(PoolConfig.class, PoolConfig::new)
                .append(new KeyedCodec<>("SlotCount", Codec.INTEGER),
                    (cfg, v) -> cfg.SlotCount = v,
                    cfg -> cfg.SlotCount).add()
                .append(new KeyedCodec<>("InputPool",   new ArrayCodec<>(PoolEntry.CODEC, PoolEntry[]::new)),
                    (cfg, arr) -> cfg.InputPool  = arr,
                    cfg -> cfg.InputPool).add()
                .append(new KeyedCodec<>("OutputPool",  new ArrayCodec<>(PoolEntry.CODEC, PoolEntry[]::new)),
                    (cfg, arr) -> cfg.OutputPool = arr,
                    cfg -> cfg.OutputPool).add()
                .build();
    }

    /**
     * One weighted candidate item within an input or output pool.
     */
    public static class PoolEntry {

        public String ItemId = "";
        /**
         * Stack size used in the trade; MutateBarterShop uses 1 for values of zero or less.
         */
        public int    Quantity = 1;
        /**
         * A trade's max stock is the smaller of its input and output Stock, each replaced by 10
         * when zero or less; for example, Stock values of 1 and 0 give min(1, 10) = 1.
         */
        public int    Stock = 1;
        /**
         * Relative pick chance within its pool, with zero or less treated as 1; for example,
         * weights 40 and 10 give chances of 0.8 and 0.2.
         */
        public double Weight = 1.0;

        @Nonnull
        public static final BuilderCodec<PoolEntry> CODEC =
            BuilderCodec.builder(PoolEntry.class, PoolEntry::new)
                .append(new KeyedCodec<>("ItemId",   Codec.STRING),
                    (e, v) -> e.ItemId   = v,
                    e -> e.ItemId).add()
                .append(new KeyedCodec<>("Quantity", Codec.INTEGER),
                    (e, v) -> e.Quantity = v,
                    e -> e.Quantity).add()
                .append(new KeyedCodec<>("Stock",    Codec.INTEGER),
                    (e, v) -> e.Stock    = v,
                    e -> e.Stock).add()
                .append(new KeyedCodec<>("Weight",   Codec.DOUBLE, true),
                    (e, v) -> e.Weight   = v,
                    e -> e.Weight).add()
                .build();
    }

    /**
     * Assigned in the static initializer below, after the nested codecs it depends on already
     * exist.
     */
    @Nonnull
    public static final AssetBuilderCodec<String, DungeonFrameworkMutateBarterShopAsset> CODEC;

    @Nonnull
    public static final ValidatorCache<String> VALIDATOR_CACHE;

    /**
     * Filled in lazily by getAssetStore rather than at class load.
     */
    private static AssetStore<String, DungeonFrameworkMutateBarterShopAsset, DefaultAssetMap<String, DungeonFrameworkMutateBarterShopAsset>> ASSET_STORE;

    /**
     * Set by CODEC through its extra-data setter during decoding.
     */
    protected AssetExtraInfo.Data extraData;
    protected String id;
    /**
     * MutateBarterShop iterates this array in order, generating each pool's trades in turn.
     */
    protected PoolConfig[] pools;

    @Override
    public String getId() {
        return this.id;
    }

    public PoolConfig[] getPools() { return this.pools; }

    @Nonnull
    public static AssetStore<String, DungeonFrameworkMutateBarterShopAsset, DefaultAssetMap<String, DungeonFrameworkMutateBarterShopAsset>> getAssetStore() {
        // A null result is not cached, so the registry lookup is retried on the next call.
        if (ASSET_STORE == null) {
            ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkMutateBarterShopAsset.class);
        }
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, DungeonFrameworkMutateBarterShopAsset> getAssetMap() {
        return getAssetStore().getAssetMap();
    }

    @Nonnull
    @Override
    public String toString() {
        // Arrays.toString prints "null" for an unset pools array, and PoolConfig has no toString,
        // so its elements print in the default Object form.
        return "DungeonFrameworkMutateBarterShopAsset{id='" + this.id + "', pools=" + Arrays.toString(this.pools) + "}";
    }

    static {
        CODEC = AssetBuilderCodec.builder(
                DungeonFrameworkMutateBarterShopAsset.class,
                DungeonFrameworkMutateBarterShopAsset::new,
                Codec.STRING,
                (asset, s) -> asset.id = s,
                asset -> asset.id,
                (asset, data) -> asset.extraData = data,
                asset -> asset.extraData)
                        .append(new KeyedCodec<>("Pools",
                                                 new ArrayCodec<>(PoolConfig.CODEC, PoolConfig[]::new)),
                                (asset, value) -> asset.pools = value,
                                asset -> asset.pools).add()
            .build();
        // The method reference postpones the store lookup until validation needs it, instead of
        // calling getAssetStore during class initialization.
        VALIDATOR_CACHE = new ValidatorCache<>(
            new AssetKeyValidator<>(DungeonFrameworkMutateBarterShopAsset::getAssetStore));
    }
}
