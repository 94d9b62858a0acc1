// Part of the stand-in for the game server API: an item type (Item/Items/<Id>.json).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;

import java.util.LinkedHashMap;
import java.util.Map;

public class Item implements JsonAssetWithMap<String, DefaultAssetMap<String, Item>> {
    public static final AssetBuilderCodec<String, Item> CODEC = AssetBuilderCodec.builder(Item.class, Item::new,
                    Codec.STRING, (i, id) -> i.id = id, i -> i.id, (i, d) -> i.data = d, i -> i.data)
            .append(new KeyedCodec<>("MaxStack", Codec.INTEGER, true), (i, v) -> { if (v != null) i.maxStack = v; }, i -> i.maxStack).add()
            .append(new KeyedCodec<>("TranslationProperties", ItemTranslationProperties.CODEC, true), (i, v) -> i.translationProperties = v, i -> i.translationProperties).add()
            .append(new KeyedCodec<>("Armor", ItemArmor.CODEC, true), (i, v) -> i.armor = v, i -> i.armor).add()
            .append(new KeyedCodec<>("DropOnDeath", Codec.BOOLEAN, true), (i, v) -> { if (v != null) i.dropOnDeath = v; }, i -> i.dropOnDeath).add()
            .append(new KeyedCodec<>("PortalKey", PortalKey.CODEC, true), (i, v) -> i.portalKey = v, i -> i.portalKey).add()
            .append(new KeyedCodec<>("Interactions", new MapCodec<>(Codec.STRING, LinkedHashMap::new), true), (i, v) -> { if (v != null) i.interactions = v; }, i -> i.interactions).add()
            .build();
    public static final Item UNKNOWN = new Item("Unknown");

    static {
        AssetRegistry.register(HytaleAssetStore.builder(Item.class, new DefaultAssetMap<String, Item>())
                .setPath("Item/Items").setCodec(CODEC).loadsAfter(DamageCause.class).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private int maxStack = 100;
    private ItemTranslationProperties translationProperties;
    private ItemArmor armor;
    private boolean dropOnDeath = true;
    private PortalKey portalKey;
    private Map<String, String> interactions = new LinkedHashMap<>();

    public Item() {
    }

    private Item(String id) {
        this.id = id;
    }

    public static DefaultAssetMap<String, Item> getAssetMap() {
        return AssetRegistry.<String, Item, DefaultAssetMap<String, Item>>getAssetStore(Item.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    public AssetExtraInfo.Data getData() { return data; }
    public int getMaxStack() { return maxStack; }
    public ItemArmor getArmor() { return armor; }
    /** Whether the item is among those lost on death ("DropOnDeath", default true). */
    public boolean dropsOnDeath() { return dropOnDeath; }
    /** What the item says about the portal it opens; null for items that open none. */
    public PortalKey getPortalKey() { return portalKey; }
    public ItemTranslationProperties getTranslationProperties() { return translationProperties; }
    /** The root interaction each input runs with this item ("Interactions": InteractionType name to RootInteraction id). */
    public Map<String, String> getInteractions() { return interactions; }

    public String getTranslationKey() {
        return translationProperties != null && translationProperties.getName() != null
                ? translationProperties.getName() : "server.items." + id + ".name";
    }

    public static class ItemTranslationProperties {
        public static final BuilderCodec<ItemTranslationProperties> CODEC = BuilderCodec.builder(ItemTranslationProperties.class, ItemTranslationProperties::new)
                .append(new KeyedCodec<>("Name", Codec.STRING, true), (p, v) -> p.name = v, p -> p.name).add()
                .build();
        private String name;

        public String getName() { return name; }
    }
}
