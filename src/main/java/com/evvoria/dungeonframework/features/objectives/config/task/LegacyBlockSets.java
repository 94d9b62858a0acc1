package com.evvoria.dungeonframework.features.objectives.config.task;

import com.hypixel.hytale.server.core.asset.type.blockset.config.BlockSet;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.blockset.BlockSetModule;

import javax.annotation.Nonnull;

/**
 * Resolves whether a block-type key is a member of a named {@link BlockSet} asset, using
 * {@code BlockSetModule.blockInSet(int, BlockType)}.
 */
final class LegacyBlockSets {
    private LegacyBlockSets() {
    }

    /**
     * Returns false for an unknown block set id rather than throwing.
     */
    static boolean contains(@Nonnull String blockSetId, @Nonnull String blockTypeKey) {
        int blockSetIndex = BlockSet.getAssetMap().getIndex(blockSetId);
        // Integer.MIN_VALUE from getIndex means the id is not in the asset map.
        if (blockSetIndex == Integer.MIN_VALUE) {
            return false;
        }

        BlockType blockType = BlockType.getAssetMap().getAsset(blockTypeKey);
        return BlockSetModule.getInstance().blockInSet(blockSetIndex, blockType);
    }
}
