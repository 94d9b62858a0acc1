// Part of the stand-in for the game server API: a named set of block types (BlockSets/<Id>.json).
package com.hypixel.hytale.server.core.asset.type.blockset.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class BlockSet implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, BlockSet>> {
    public static final AssetBuilderCodec<String, BlockSet> CODEC = AssetBuilderCodec.builder(BlockSet.class, BlockSet::new,
                    Codec.STRING, (s, id) -> s.id = id, s -> s.id, (s, d) -> s.data = d, s -> s.data)
            .append(new KeyedCodec<>("Blocks", Codec.STRING_ARRAY, true), (s, v) -> { if (v != null) s.blocks = new LinkedHashSet<>(Arrays.asList(v)); }, s -> s.blocks.toArray(String[]::new)).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(BlockSet.class, new IndexedLookupTableAssetMap<String, BlockSet>())
                .setPath("BlockSets").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private Set<String> blocks = Set.of();

    public static IndexedLookupTableAssetMap<String, BlockSet> getAssetMap() {
        return AssetRegistry.<String, BlockSet, IndexedLookupTableAssetMap<String, BlockSet>>getAssetStore(BlockSet.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }

    /** The block type ids of the set ("Blocks"). */
    public Set<String> getBlocks() { return blocks; }
}
