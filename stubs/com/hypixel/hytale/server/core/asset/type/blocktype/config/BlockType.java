// Part of the stand-in for the game server API: a block type (BlockTypes/<Id>.json); its index is the block id.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import org.bson.BsonDocument;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlockType implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, BlockType>> {
    public static final AssetBuilderCodec<String, BlockType> CODEC = AssetBuilderCodec.builder(BlockType.class, BlockType::new,
                    Codec.STRING, (b, id) -> b.id = id, b -> b.id, (b, d) -> b.data = d, b -> b.data)
            .append(new KeyedCodec<>("Material", new EnumCodec<>(BlockMaterial.class), true), (b, v) -> { if (v != null) b.material = v; }, b -> b.material).add()
            .append(new KeyedCodec<>("HitboxType", Codec.STRING, true), (b, v) -> b.hitboxType = v, b -> b.hitboxType).add()
            .append(new KeyedCodec<>("InteractionHitboxType", Codec.STRING, true), (b, v) -> b.interactionHitboxType = v, b -> b.interactionHitboxType).add()
            .append(new KeyedCodec<>("Item", Codec.STRING, true), (b, v) -> b.itemId = v, b -> b.itemId).add()
            .append(new KeyedCodec<>("State", Codec.STRING, true), (b, v) -> b.state = v, b -> b.state).add()
            .append(new KeyedCodec<>("States", new MapCodec<>(Codec.STRING, LinkedHashMap::new), true), (b, v) -> { if (v != null) b.states = v; }, b -> b.states).add()
            .append(new KeyedCodec<>("BlockEntity", Codec.BSON_DOCUMENT, true), (b, v) -> b.blockEntity = v, b -> b.blockEntity).add()
            .append(new KeyedCodec<>("Interactions", new MapCodec<>(Codec.STRING, LinkedHashMap::new), true), (b, v) -> { if (v != null) b.interactions = v; }, b -> b.interactions).add()
            .build();
    /** Block id 0: no block. */
    public static final BlockType EMPTY = new BlockType("Empty", BlockMaterial.Empty);

    static {
        IndexedLookupTableAssetMap<String, BlockType> map = new IndexedLookupTableAssetMap<>();
        map.putAsset(EMPTY.id, EMPTY, null);
        AssetRegistry.register(HytaleAssetStore.builder(BlockType.class, map)
                .setPath("BlockTypes").setCodec(CODEC).loadsAfter(BlockBoundingBoxes.class, Item.class).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private BlockMaterial material = BlockMaterial.Solid;
    private String hitboxType = "Full";
    private String interactionHitboxType;
    private String itemId;
    private String state;
    private Map<String, String> states = new LinkedHashMap<>();
    private BsonDocument blockEntity;
    private Map<String, String> interactions = new LinkedHashMap<>();

    public BlockType() {
    }

    private BlockType(String id, BlockMaterial material) {
        this.id = id;
        this.material = material;
        this.hitboxType = null;
    }

    public static IndexedLookupTableAssetMap<String, BlockType> getAssetMap() {
        return AssetRegistry.<String, BlockType, IndexedLookupTableAssetMap<String, BlockType>>getAssetStore(BlockType.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    public BlockMaterial getMaterial() { return material; }
    public String getHitboxType() { return hitboxType; }
    public String getInteractionHitboxType() { return interactionHitboxType; }

    /** The index of the hitbox asset, Integer.MIN_VALUE when none is loaded under that name. */
    public int getHitboxTypeIndex() { return BlockBoundingBoxes.getAssetMap().getIndex(hitboxType); }

    /** The item of this block: the one named by "Item", else the one of the same id. */
    public Item getItem() { return Item.getAssetMap().getAsset(itemId != null ? itemId : id); }

    /** The name of this block's own state ("State"), or null. */
    public String getCurrentInteractionState() { return state; }

    /** The state of this block that {@code blockType} is ("States": state name to block type id), or null. */
    public String getStateForBlock(BlockType blockType) {
        if (blockType == null) return null;
        for (Map.Entry<String, String> entry : states.entrySet()) {
            if (entry.getValue().equals(blockType.getId())) return entry.getKey();
        }
        return null;
    }

    /** The components a placed block of this type gets as its block entity ("BlockEntity": component id to its document), or null. */
    public BsonDocument getBlockEntity() { return blockEntity; }

    /** The root interaction each input runs on a block of this type ("Interactions": InteractionType name to RootInteraction id). */
    public Map<String, String> getInteractions() { return interactions; }
}
