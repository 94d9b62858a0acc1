// Part of the stand-in for the game server API: a barter shop (BarterShops/<Id>.json): fixed trades or trade slots, and when it restocks.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class BarterShopAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, BarterShopAsset>> {
    public static final AssetBuilderCodec<String, BarterShopAsset> CODEC = AssetBuilderCodec.builder(BarterShopAsset.class, BarterShopAsset::new,
                    Codec.STRING, (s, id) -> s.id = id, s -> s.id, (s, d) -> s.data = d, s -> s.data)
            .append(new KeyedCodec<>("Trades", new ArrayCodec<>(BarterTrade.CODEC, BarterTrade[]::new), true), (s, v) -> s.trades = v, s -> s.trades).add()
            .append(new KeyedCodec<>("TradeSlots", new ArrayCodec<>(TradeSlot.CODEC, TradeSlot[]::new), true), (s, v) -> s.tradeSlots = v, s -> s.tradeSlots).add()
            .append(new KeyedCodec<>("RefreshInterval", RefreshInterval.CODEC, true), (s, v) -> s.refreshInterval = v, s -> s.refreshInterval).add()
            .append(new KeyedCodec<>("RestockHour", Codec.INTEGER, true), (s, v) -> s.restockHour = v, s -> s.restockHour)
            .addValidator(Validators.range(0, 23)).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(BarterShopAsset.class, new DefaultAssetMap<String, BarterShopAsset>())
                .setPath("BarterShops").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;
    private BarterTrade[] trades;
    private TradeSlot[] tradeSlots;
    private RefreshInterval refreshInterval;
    private int restockHour;

    public static DefaultAssetMap<String, BarterShopAsset> getAssetMap() {
        return AssetRegistry.<String, BarterShopAsset, DefaultAssetMap<String, BarterShopAsset>>getAssetStore(BarterShopAsset.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    /** The trades offered when the shop has no trade slots. */
    public BarterTrade[] getTrades() { return trades; }
    /** When set, the trades are drawn from these slots at each restock. */
    public TradeSlot[] getTradeSlots() { return tradeSlots; }
    /** Null: the shop never restocks. */
    public RefreshInterval getRefreshInterval() { return refreshInterval; }
    public int getRestockHour() { return restockHour; }
}
