// Part of the stand-in for the game server API: membership of block types in block sets.
package com.hypixel.hytale.server.core.modules.blockset;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blockset.config.BlockSet;

public final class BlockSetModule {
    private static final BlockSetModule INSTANCE = new BlockSetModule();

    private BlockSetModule() {
    }

    public static BlockSetModule getInstance() { return INSTANCE; }

    public boolean blockInSet(int blockSetIndex, BlockType blockType) {
        BlockSet set = BlockSet.getAssetMap().getAsset(blockSetIndex);
        return set != null && blockType != null && set.getBlocks().contains(blockType.getId());
    }
}
