// Part of the stand-in for the game server API: a weighted table of blocks a block spawner turns into (BlockSpawners/<Id>.json).
package com.hypixel.hytale.builtin.blockspawner;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.Random;

public class BlockSpawnerTable implements JsonAssetWithMap<String, DefaultAssetMap<String, BlockSpawnerTable>> {
    public static final AssetBuilderCodec<String, BlockSpawnerTable> CODEC = AssetBuilderCodec.builder(BlockSpawnerTable.class, BlockSpawnerTable::new,
                    Codec.STRING, (t, id) -> t.id = id, t -> t.id, (t, d) -> t.data = d, t -> t.data)
            .append(new KeyedCodec<>("Entries", new ArrayCodec<>(Entry.CODEC, Entry[]::new), true), (t, v) -> { if (v != null) t.entries = v; }, t -> t.entries).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(BlockSpawnerTable.class, new DefaultAssetMap<String, BlockSpawnerTable>())
                .setPath("BlockSpawners").setCodec(CODEC).loadsAfter(BlockType.class).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private Entry[] entries = new Entry[0];

    public static DefaultAssetMap<String, BlockSpawnerTable> getAssetMap() {
        return AssetRegistry.<String, BlockSpawnerTable, DefaultAssetMap<String, BlockSpawnerTable>>getAssetStore(BlockSpawnerTable.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }

    /** A block type id drawn by weight, or null when the table is empty. */
    public String pick(Random random) {
        double total = 0;
        for (Entry entry : entries) total += entry.weight;
        double roll = random.nextDouble() * total;
        for (Entry entry : entries) {
            roll -= entry.weight;
            if (roll < 0) return entry.block;
        }
        return null;
    }

    public static class Entry {
        public static final BuilderCodec<Entry> CODEC = BuilderCodec.builder(Entry.class, Entry::new)
                .append(new KeyedCodec<>("Block", Codec.STRING), (e, v) -> e.block = v, e -> e.block).add()
                .append(new KeyedCodec<>("Weight", Codec.DOUBLE, true), (e, v) -> { if (v != null) e.weight = v; }, e -> e.weight).add()
                .build();
        private String block;
        private double weight = 1;
    }
}
