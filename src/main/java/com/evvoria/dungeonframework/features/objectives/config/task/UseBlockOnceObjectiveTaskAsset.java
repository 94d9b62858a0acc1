/*
 * Configures a player-scoped count task that decides whether a used block type counts. The block
 * is selected by at most one of an exact key, patterns checked by StringUtil.matchesPattern, a
 * block set, or an item tag. CODEC reads the four optional keys, resolves the tag to an index
 * after decoding, and rejects assets that set more than one selector. matchesBlockTypeKey tests a
 * used block against the selector, and matchesAsset0 compares two assets by the same selector.
 */
package com.evvoria.dungeonframework.features.objectives.config.task;

import com.evvoria.dungeonframework.utils.StringUtil;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.CountObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.config.task.ObjectiveTaskAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Objective task configured to count uses of a block type, but only one time per player. Targets
 * the block type via an explicit ID, a set of glob patterns, a named block set, or an item tag;
 * at most one of these may be set.
 */
public class UseBlockOnceObjectiveTaskAsset extends CountObjectiveTaskAsset {
    @Nonnull
    public static final BuilderCodec<UseBlockOnceObjectiveTaskAsset> CODEC =
            BuilderCodec.builder(UseBlockOnceObjectiveTaskAsset.class, UseBlockOnceObjectiveTaskAsset::new, CountObjectiveTaskAsset.CODEC)
                    .append(
                            new KeyedCodec<>("ItemId", Codec.STRING, true),
                            (asset, blockTypeKey) -> asset.blockTypeKey = blockTypeKey,
                            asset -> asset.blockTypeKey
                    ).add()
                    .append(
                            new KeyedCodec<>("BlockTypes", Codec.STRING_ARRAY, true),
                            (asset, patterns) -> asset.blockTypePatterns = patterns,
                            asset -> asset.blockTypePatterns
                    ).add()
                    .append(
                            new KeyedCodec<>("BlockSet", Codec.STRING, true),
                            (asset, set) -> asset.blockSet = set,
                            asset -> asset.blockSet
                    ).add()
                    .append(
                            new KeyedCodec<>("BlockTag", Codec.STRING, true),
                            (asset, tag) -> asset.itemTag = tag,
                            asset -> asset.itemTag
                    ).add()
                    .afterDecode(asset -> {
                        // The tag index is resolved once here, so matching never has to look the
                        // tag up by name.
                        if (asset.itemTag != null) {
                            asset.itemTagIndex = AssetRegistry.getOrCreateTagIndex(asset.itemTag);
                        }
                        int selectorCount = (asset.blockTypeKey != null ? 1 : 0)
                                + (asset.blockTypePatterns != null ? 1 : 0)
                                + (asset.blockSet != null ? 1 : 0)
                                + (asset.itemTag != null ? 1 : 0);
                        // An asset with no selector decodes without error, but matchesBlockTypeKey
                        // then returns false for every block.
                        if (selectorCount == 0) {
                            return;
                        }
                        // For example, ItemId plus BlockTag gives a count of 2, and decoding fails
                        // with this exception.
                        if (selectorCount != 1) {
                            throw new IllegalArgumentException(
                                    "UseBlockOnce requires exactly one of ItemId, BlockTypes, BlockSet, or BlockTag.");
                        }
                    })
                    .build();

    @Nullable
    private String blockTypeKey;
    @Nullable
    private String[] blockTypePatterns;
    @Nullable
    private String blockSet;
    @Nullable
    private String itemTag;
    /**
     * MIN_VALUE marks that no tag is set; matchesBlockTypeKey tests this field, not itemTag, to
     * choose the tag branch.
     */
    private int itemTagIndex = Integer.MIN_VALUE;

    protected UseBlockOnceObjectiveTaskAsset() {
    }

    /**
     * Tests the used key against whichever selector is set, checked in the order key, patterns,
     * set, tag; with none set, the result is false.
     */
    public boolean matchesBlockTypeKey(@Nonnull String usedBlockTypeKey) {
        if (this.blockTypeKey != null) {
            return this.blockTypeKey.equals(usedBlockTypeKey);
        } else if (this.blockTypePatterns != null) {
            for (String pattern : this.blockTypePatterns) {
                if (StringUtil.matchesPattern(usedBlockTypeKey, pattern)) {
                    return true;
                }
            }
            return false;
        } else if (this.blockSet != null) {
            // Delegates to LegacyBlockSets, which returns false when the block set id is unknown.
            return LegacyBlockSets.contains(this.blockSet, usedBlockTypeKey);
        } else if (this.itemTagIndex != Integer.MIN_VALUE) {
            // The tag names items, so the block type is mapped to its item id first; block types
            // that are unknown or have no item never match.
            BlockType bt = BlockType.getAssetMap().getAsset(usedBlockTypeKey);
            if (bt != null && bt.getItem() != null) {
                String itemId = bt.getItem().getId();
                return Item.getAssetMap().getKeysForTag(this.itemTagIndex).contains(itemId);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Nonnull
    public ObjectiveTaskAsset.TaskScope getTaskScope() {
        return ObjectiveTaskAsset.TaskScope.PLAYER;
    }

    /**
     * Compares only the selector this asset uses. If this asset has a key and the other has
     * patterns, the other's key is null, so the result is false. With no selector, the tag branch
     * returns false, so such an asset matches nothing, not even itself.
     */
    protected boolean matchesAsset0(ObjectiveTaskAsset task) {
        if (task instanceof UseBlockOnceObjectiveTaskAsset other) {
            if (this.blockTypeKey != null) {
                return this.blockTypeKey.equals(other.blockTypeKey);
            } else if (this.blockTypePatterns != null) {
                // Arrays.equals is order-sensitive, so {"a*","b*"} does not match {"b*","a*"}.
                return Arrays.equals(this.blockTypePatterns, other.blockTypePatterns);
            } else if (this.blockSet != null) {
                return this.blockSet.equals(other.blockSet);
            } else {
                return this.itemTag != null && this.itemTag.equals(other.itemTag);
            }
        } else {
            return false;
        }
    }
}
