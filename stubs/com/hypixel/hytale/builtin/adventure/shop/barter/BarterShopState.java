// Part of the stand-in for the game server API: the live state of every barter shop (trades drawn, stock left, next restock), by game time.
package com.hypixel.hytale.builtin.adventure.shop.barter;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BarterShopState {
    private static final BarterShopState INSTANCE = new BarterShopState();
    private final Map<String, ShopInstanceState> shops = new HashMap<>();
    private final Random random = new Random();

    public static BarterShopState get() { return INSTANCE; }

    /** The shop's state at game time {@code now}, restocked first when its restock time has come. */
    public synchronized ShopInstanceState getOrCreateShopState(BarterShopAsset shop, Instant now) {
        ShopInstanceState state = shops.get(shop.getId());
        if (state == null || (state.nextRefreshTime != null && !now.isBefore(state.nextRefreshTime))) {
            state = restock(shop, now);
            shops.put(shop.getId(), state);
        }
        return state;
    }

    public BarterTrade[] getResolvedTrades(BarterShopAsset shop, Instant now) {
        return getOrCreateShopState(shop, now).trades;
    }

    public int[] getStockArray(BarterShopAsset shop, Instant now) {
        return getOrCreateShopState(shop, now).currentStock;
    }

    /** Takes {@code quantity} from the trade's stock; false (and nothing taken) when too little is left. */
    public synchronized boolean executeTrade(BarterShopAsset shop, int tradeIndex, int quantity, Instant now) {
        int[] stock = getOrCreateShopState(shop, now).currentStock;
        if (tradeIndex < 0 || tradeIndex >= stock.length || stock[tradeIndex] < quantity) return false;
        stock[tradeIndex] -= quantity;
        return true;
    }

    private ShopInstanceState restock(BarterShopAsset shop, Instant now) {
        List<BarterTrade> trades = new ArrayList<>();
        if (shop.getTradeSlots() != null && shop.getTradeSlots().length > 0) {
            for (TradeSlot slot : shop.getTradeSlots()) trades.addAll(slot.resolve(random));
        } else if (shop.getTrades() != null) {
            trades.addAll(List.of(shop.getTrades()));
        }
        int[] stock = new int[trades.size()];
        for (int i = 0; i < stock.length; i++) stock[i] = trades.get(i).getMaxStock();
        return new ShopInstanceState(trades.toArray(new BarterTrade[0]), stock, nextRefresh(shop, now));
    }

    /** The next restock hour after {@code now}, moved on by the interval's further days; null when the shop never restocks. */
    private static Instant nextRefresh(BarterShopAsset shop, Instant now) {
        RefreshInterval interval = shop.getRefreshInterval();
        if (interval == null) return null;
        long day = Duration.ofDays(1).toSeconds();
        Instant next = Instant.ofEpochSecond(Math.floorDiv(now.getEpochSecond(), day) * day + shop.getRestockHour() * 3600L);
        if (!next.isAfter(now)) next = next.plusSeconds(day);
        return next.plusSeconds((Math.max(1, interval.getDays()) - 1) * day);
    }

    public static class ShopInstanceState {
        private final BarterTrade[] trades;
        private final int[] currentStock;
        private final Instant nextRefreshTime;

        ShopInstanceState(BarterTrade[] trades, int[] currentStock, Instant nextRefreshTime) {
            this.trades = trades;
            this.currentStock = currentStock;
            this.nextRefreshTime = nextRefreshTime;
        }

        /** Stock left per resolved trade. */
        public int[] getCurrentStock() { return currentStock; }
        /** Null when the shop never restocks. */
        public Instant getNextRefreshTime() { return nextRefreshTime; }
    }
}
