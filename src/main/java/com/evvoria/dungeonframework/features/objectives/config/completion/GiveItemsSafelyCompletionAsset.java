/*
 * Holds the drop-list id used by GiveItemsSafelyCompletion, decoded by CODEC from the DropList key
 * on top of the base completion asset fields.
 */
package com.evvoria.dungeonframework.features.objectives.config.completion;

import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.builtin.adventure.objectives.config.completion.ObjectiveCompletionAsset;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;

import javax.annotation.Nonnull;

/**
 * Asset for {@code GiveItemsSafelyCompletion}: names the drop list whose rolled items are placed in
 * the player's inventory.
 */
public class GiveItemsSafelyCompletionAsset extends ObjectiveCompletionAsset {
    /**
     * The value is decoded through ContainedAssetCodec into an id string; the validators reject a
     * missing value and any id that the ItemDropList validator cache does not accept.
     */
    @Nonnull
    public static final BuilderCodec<GiveItemsSafelyCompletionAsset> CODEC = BuilderCodec.builder(
            GiveItemsSafelyCompletionAsset.class,
            GiveItemsSafelyCompletionAsset::new,
            ObjectiveCompletionAsset.BASE_CODEC
    )
            .append(
                    new KeyedCodec<>("DropList", new ContainedAssetCodec<>(ItemDropList.class, ItemDropList.CODEC)),
                    (asset, dropListId) -> asset.dropListId = dropListId,
                    asset -> asset.dropListId
            ).addValidator(Validators.nonNull())
            .addValidator(ItemDropList.VALIDATOR_CACHE.getValidator())
            .add()
            .build();

    /**
     * Read through getDropListId exactly as decoded; nothing in this class changes it after
     * decoding.
     */
    protected String dropListId;

    protected GiveItemsSafelyCompletionAsset() {
    }

    public String getDropListId() {
        return this.dropListId;
    }
}
