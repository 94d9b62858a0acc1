// Part of the stand-in for the game server API: a drop list (Drops/<Id>.json), rolled through its root container.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ChoiceItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.DroplistItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.EmptyItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.MultipleItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.SingleItemDropContainer;

public class ItemDropList implements JsonAssetWithMap<String, DefaultAssetMap<String, ItemDropList>> {
    static {
        ItemDropContainer.CODEC.register("Single", SingleItemDropContainer.class, SingleItemDropContainer.CODEC);
        ItemDropContainer.CODEC.register("Multiple", MultipleItemDropContainer.class, MultipleItemDropContainer.CODEC);
        ItemDropContainer.CODEC.register("Choice", ChoiceItemDropContainer.class, ChoiceItemDropContainer.CODEC);
        ItemDropContainer.CODEC.register("Droplist", DroplistItemDropContainer.class, DroplistItemDropContainer.CODEC);
        ItemDropContainer.CODEC.register("Empty", EmptyItemDropContainer.class, EmptyItemDropContainer.CODEC);
    }

    public static final AssetBuilderCodec<String, ItemDropList> CODEC = AssetBuilderCodec.builder(ItemDropList.class, ItemDropList::new,
                    Codec.STRING, (l, id) -> l.id = id, l -> l.id, (l, d) -> l.data = d, l -> l.data)
            .append(new KeyedCodec<>("Container", ItemDropContainer.CODEC, true), (l, v) -> l.container = v, l -> l.container).add()
            .build();
    public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(ItemDropList::getAssetStore));

    static {
        AssetRegistry.register(HytaleAssetStore.builder(ItemDropList.class, new DefaultAssetMap<String, ItemDropList>())
                .setPath("Drops").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private ItemDropContainer container;

    public static AssetStore<String, ItemDropList, DefaultAssetMap<String, ItemDropList>> getAssetStore() {
        return AssetRegistry.getAssetStore(ItemDropList.class);
    }

    public static DefaultAssetMap<String, ItemDropList> getAssetMap() {
        return getAssetStore().getAssetMap();
    }

    @Override
    public String getId() { return id; }

    /** The root container, null when the list drops nothing. */
    public ItemDropContainer getContainer() { return container; }
}
