package com.evvoria.dungeonframework.features.npc.builders;

import com.evvoria.dungeonframework.features.npc.ActionOpenTabbedBarterShop;
import com.evvoria.dungeonframework.features.npc.TabbedBarterShopExistsValidator;
import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.asset.builder.holder.AssetHolder;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.EnumSet;

import javax.annotation.Nonnull;

/**
 * Builder for the action that opens a tabbed barter shop. The shop comes from the required "Shop"
 * field, and the action may only appear in Interaction instructions.
 */
public class BuilderActionOpenTabbedBarterShop extends BuilderActionBase {
    @Nonnull
    protected final AssetHolder shopId = new AssetHolder();

    /**
     * Returns the short editor description for this action.
     */
    @Nonnull
    @Override
    public String getShortDescription() {
        return "Open the tabbed barter shop UI for the current player";
    }

    /**
     * Returns the long editor description for this action.
     */
    @Nonnull
    @Override
    public String getLongDescription() {
        return getShortDescription();
    }

    /**
     * Builds the runtime action instance from this builder's configuration.
     */
    @Nonnull
    @Override
    public Action build(@Nonnull BuilderSupport builderSupport) {
        return new ActionOpenTabbedBarterShop(this, builderSupport);
    }

    /**
     * Indicates that this builder is stable.
     */
    @Nonnull
    @Override
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Stable;
    }

    /**
     * Reads the required shop field from NPC asset JSON and restricts the action to interaction instructions.
     */
    @Nonnull
    @Override
    public BuilderActionOpenTabbedBarterShop readConfig(@Nonnull JsonElement data) {
        // The validator rejects any "Shop" id that is not a loaded tabbed barter shop asset. A
        // wrong id therefore fails when the NPC config loads, not when a player interacts.
        this.requireAsset(
                data,
                "Shop",
                this.shopId,
                TabbedBarterShopExistsValidator.required(),
                BuilderDescriptorState.Stable,
                "The tabbed barter shop to open",
                null);
        // Any instruction type other than Interaction is rejected for this action.
        this.requireInstructionType(EnumSet.of(InstructionType.Interaction));
        return this;
    }

    /**
     * Resolves the configured shop id for the current execution context.
     */
    public String getShopId(@Nonnull BuilderSupport support) {
        // The holder is resolved against the execution context on each call. Read the id through
        // this method each time rather than storing the result.
        return this.shopId.get(support.getExecutionContext());
    }
}
