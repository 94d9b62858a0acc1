package com.evvoria.dungeonframework.features.npc;

import com.evvoria.dungeonframework.features.shop.DungeonFrameworkTabbedBarterShopAsset;
import com.hypixel.hytale.server.npc.asset.builder.validators.AssetValidator;

import javax.annotation.Nonnull;

/**
 * Validates that a shop ID string corresponds to a real entry in {@link DungeonFrameworkTabbedBarterShopAsset}.
 */
public class TabbedBarterShopExistsValidator extends AssetValidator {
    @Nonnull
    private static final TabbedBarterShopExistsValidator DEFAULT_INSTANCE = new TabbedBarterShopExistsValidator();

    /**
     * The constructor is private, so the shared instance from required() is the only one.
     */
    private TabbedBarterShopExistsValidator() {
    }

    /**
     * Returns the validation domain used by NPC builder field checks.
     */
    @Nonnull
    public String getDomain() {
        return "BarterShopTabbed";
    }

    /**
     * Checks that the supplied shop id exists in the tabbed shop asset registry.
     */
    @Override
    public boolean test(String value) {
        // Passes only when the id is present in the tabbed shop asset map at validation time. Shop
        // assets must already be loaded when NPC configs are checked, or valid ids fail.
        return DungeonFrameworkTabbedBarterShopAsset.getAssetMap().getAsset(value) != null;
    }

    /**
     * Returns an error message for invalid builder configuration.
     */
    @Nonnull
    @Override
    public String errorMessage(String value, String name) {
        return "The tabbed barter shop asset \"" + value + "\" does not exist for attribute \"" + name + "\"";
    }

    /**
     * Returns the logical asset name used for editor references and diagnostics.
     */
    @Nonnull
    @Override
    public String getAssetName() {
        // Follows the asset class's simple name, so renaming that class changes this value.
        return DungeonFrameworkTabbedBarterShopAsset.class.getSimpleName();
    }

    /**
     * Returns the singleton validator instance used when wiring builder validation.
     */
    @Nonnull
    public static TabbedBarterShopExistsValidator required() {
        return DEFAULT_INSTANCE;
    }
}
