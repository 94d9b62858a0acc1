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
 * A tabbed barter shop.
 *
 * Instead of a flat list of trades, this shop groups multiple existing
 * {@link BarterShopAsset}s into tabs, each with an icon and a label.
 *
 * <h2>JSON example</h2>
 * <pre><code>
 * {
 *   "DisplayNameKey": "server.shops.MyTabbedShop.name",
 *   "Tabs": [
 *     {
 *       "ShopId": "Fur_Merchant",
 *       "IconTexturePath": "Pages/Barter/pets/tab_templar.png",
 *       "LabelKey": "server.barter.category.Weapons"
 *     }
 *   ]
 * }
 * </code></pre>
 */
public class DungeonFrameworkTabbedBarterShopAsset
    implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkTabbedBarterShopAsset>> {

    /**
     * Configuration for a single tab: references an existing {@link BarterShopAsset}
     * and sets the icon and translated label shown on the tab button.
     */
    public static class TabConfig {

        /** ID of the {@link BarterShopAsset} whose trades this tab should display. */
        public String shopId          = "";

        /** Optional path to the icon texture of the tab button. Empty when unset. */
        public String iconTexturePath = "";

        /** Translation key shown as the tab button label. */
        public String labelKey        = "";

        /** Optional layout ID to use for this tab. Empty when unset. */
        public String customLayoutId = "";

        /**
         * For the optional fields, a null read keeps the empty-string default and an empty string
         * is encoded as null, so an unset value stays empty through a decode and encode. ShopId
         * and LabelKey have no such handling and take whatever the codec passes.
         */
        @Nonnull
        public static final BuilderCodec<TabConfig> CODEC =
            BuilderCodec.builder(TabConfig.class, TabConfig::new)
                .append(new KeyedCodec<>("ShopId",          Codec.STRING),
                    (c, v) -> c.shopId          = v,
                    c -> c.shopId).add()
                .append(new KeyedCodec<>("IconTexturePath", Codec.STRING, true),
                    (c, v) -> { if (v != null) c.iconTexturePath = v; },
                    c -> c.iconTexturePath.isEmpty() ? null : c.iconTexturePath).add()
                .append(new KeyedCodec<>("LabelKey",        Codec.STRING),
                    (c, v) -> c.labelKey        = v,
                    c -> c.labelKey).add()
                .append(new KeyedCodec<>("CustomLayoutId", Codec.STRING, true),
                    (c, v) -> { if (v != null) c.customLayoutId = v; },
                    c -> c.customLayoutId.isEmpty() ? null : c.customLayoutId).add()
                .build();
    }

    @Nonnull
    public static final AssetBuilderCodec<String, DungeonFrameworkTabbedBarterShopAsset> CODEC;

    @Nonnull
    public static final ValidatorCache<String> VALIDATOR_CACHE;

    private static AssetStore<String, DungeonFrameworkTabbedBarterShopAsset, DefaultAssetMap<String, DungeonFrameworkTabbedBarterShopAsset>> ASSET_STORE;

    protected AssetExtraInfo.Data extraData;
    protected String id;
    /**
     * No default is assigned, so this is null unless DisplayNameKey is decoded.
     */
    protected String displayNameKey;
    /**
     * Null until Tabs is decoded.
     */
    protected TabConfig[] tabs;

    @Override
    public String getId() {
        return this.id;
    }

    public String      getDisplayNameKey() { return this.displayNameKey; }
    /**
     * Returns the stored array itself, so changing it or its TabConfig objects changes the loaded
     * asset.
     */
    public TabConfig[] getTabs()           { return this.tabs; }

    @Nonnull
    public static AssetStore<String, DungeonFrameworkTabbedBarterShopAsset, DefaultAssetMap<String, DungeonFrameworkTabbedBarterShopAsset>> getAssetStore() {
        // Resolved from the registry on first use and cached afterwards.
        if (ASSET_STORE == null) {
            ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkTabbedBarterShopAsset.class);
        }
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, DungeonFrameworkTabbedBarterShopAsset> getAssetMap() {
        return getAssetStore().getAssetMap();
    }

    @Nonnull
    @Override
    public String toString() {
        return "DungeonFrameworkTabbedBarterShopAsset{id='" + this.id + "', displayNameKey='" + this.displayNameKey + "', tabs=" + Arrays.toString(this.tabs) + "}";
    }

    static {
        CODEC = AssetBuilderCodec.builder(
                DungeonFrameworkTabbedBarterShopAsset.class,
                DungeonFrameworkTabbedBarterShopAsset::new,
                Codec.STRING,
                (asset, s) -> asset.id = s,
                asset -> asset.id,
                (asset, data) -> asset.extraData = data,
                asset -> asset.extraData)
                        .append(new KeyedCodec<>("DisplayNameKey", Codec.STRING, true),
                                (asset, s) -> asset.displayNameKey = s,
                                asset -> asset.displayNameKey).add()
                        .append(new KeyedCodec<>("Tabs",
                                                 new ArrayCodec<>(TabConfig.CODEC, TabConfig[]::new)),
                                (asset, value) -> asset.tabs = value,
                                asset -> asset.tabs).add()
            .build();
        // The store is passed as a method reference, so the lookup happens when keys are
        // validated, after registration, not while this class initializes.
        VALIDATOR_CACHE = new ValidatorCache<>(
            new AssetKeyValidator<>(DungeonFrameworkTabbedBarterShopAsset::getAssetStore));
    }
}
