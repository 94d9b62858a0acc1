// Part of the stand-in for the game server API: checks that a builder field names an existing asset.
package com.hypixel.hytale.server.npc.asset.builder.validators;

public abstract class AssetValidator {
    protected AssetValidator() {
    }

    public abstract boolean test(String value);

    public abstract String errorMessage(String value, String attributeName);

    /** The name of the asset type checked. */
    public abstract String getAssetName();
}
