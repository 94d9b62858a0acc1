package com.evvoria.dungeonframework.features.shop;

import com.hypixel.hytale.builtin.adventure.shop.barter.BarterItemStack;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterTrade;
import com.hypixel.hytale.logger.HytaleLogger;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

/**
 * Central helper for mutating barter shops.
 *
 * This reads {@link DungeonFrameworkMutateBarterShopAsset} JSON files and applies
 * random input/output trades (and stock) to an existing {@link BarterShopAsset}.
 */
public final class MutateBarterShop {

    private static final HytaleLogger LOG    = HytaleLogger.forEnclosingClass();
    /**
     * One unseeded generator is shared by the slot-resolution seed and all pool picks, so results
     * differ on every run.
     */
    private static final Random       RANDOM = new Random();

    /**
     * Apply all random mutations for all configured shops.
     */
    public static void applyAllMutations() {
        // Nothing here records which shops were already mutated. Each call appends newly generated
        // trades to whatever the shop resolves to at that moment.
        Map<String, DungeonFrameworkMutateBarterShopAsset> assets = DungeonFrameworkMutateBarterShopAsset.getAssetMap().getAssetMap();

        for (DungeonFrameworkMutateBarterShopAsset cfg : assets.values()) {
            if (cfg == null) {
                continue;
            }
            applyConfigToShop(cfg);
        }
    }

    private static void applyConfigToShop(DungeonFrameworkMutateBarterShopAsset cfg) {
        String shopId = cfg.getId();
        BarterShopAsset asset = BarterShopAsset.getAssetMap().getAsset(shopId);
        // A config whose id matches no barter shop is logged and skipped, and the remaining
        // configs still apply.
        if (asset == null) {
            LOG.at(Level.WARNING).log("No BarterShopAsset found for id: " + shopId);
            return;
        }

        // Resolve existing vanilla trades once.
        // This freezes any rotation / category randomness into a stable base list
        // so that mutation logic can reliably append to them.
        List<BarterTrade> baseTrades = resolveVanillaTradesOnce(asset);

        // Generate mutate trades according to the pool configs.
        List<BarterTrade> extraTrades = new ArrayList<>();
        for (DungeonFrameworkMutateBarterShopAsset.PoolConfig poolCfg : cfg.getPools()) {
            generateTradesForPool(poolCfg, extraTrades);
        }

        // Combine vanilla + mutated trades into a static list.
        baseTrades.addAll(extraTrades);
        BarterTrade[] merged = baseTrades.toArray(new BarterTrade[0]);

        // Overwrite internal trades and clear tradeSlots so the shop
        // always uses this exact static list.
        try {
            // trades is written before tradeSlots is cleared. If the second step throws, the
            // merged trades are in place while the old slots remain. Either failure is only
            // logged.
            Field tradesField = BarterShopAsset.class.getDeclaredField("trades");
            tradesField.setAccessible(true);
            tradesField.set(asset, merged);

            Field tradeSlotsField = BarterShopAsset.class.getDeclaredField("tradeSlots");
            tradeSlotsField.setAccessible(true);
            tradeSlotsField.set(asset, null);
        } catch (Exception e) {
            LOG.at(Level.WARNING).withCause(e)
                .log("Failed to inject trades into shop " + shopId);
        }
    }

    /**
     * Resolve the vanilla trades for a shop asset exactly once using a random seed.
     * Falls back to the asset's fixed trades when it has no trade slots.
     */
    private static List<BarterTrade> resolveVanillaTradesOnce(BarterShopAsset asset) {
        List<BarterTrade> list = new ObjectArrayList<>();

        var slots = asset.getTradeSlots();
        if (slots != null && slots.length > 0) {
            // One seed per shop. The single Random is shared across slots, so each slot draws
            // where the previous one stopped.
            Random rnd = new Random(RANDOM.nextLong());
            for (var slot : slots) {
                list.addAll(slot.resolve(rnd));
            }
        } else {
            BarterTrade[] trades = asset.getTrades();
            if (trades != null && trades.length > 0) {
                Collections.addAll(list, trades);
            }
        }
        return list;
    }

    private static void generateTradesForPool(DungeonFrameworkMutateBarterShopAsset.PoolConfig poolCfg,
                                              List<BarterTrade> out) {
        // Pools missing either list are skipped instead of producing trades with no input or no
        // output.
        if (poolCfg == null || poolCfg.InputPool == null || poolCfg.InputPool.length == 0
            || poolCfg.OutputPool == null || poolCfg.OutputPool.length == 0) {
            return;
        }

        // A SlotCount of 0 or less still generates one trade.
        int slotCount = poolCfg.SlotCount > 0 ? poolCfg.SlotCount : 1;

        for (int i = 0; i < slotCount; i++) {
            DungeonFrameworkMutateBarterShopAsset.PoolEntry inputEntry = weightedRandomFrom(poolCfg.InputPool);
            DungeonFrameworkMutateBarterShopAsset.PoolEntry outputEntry = weightedRandomFrom(poolCfg.OutputPool);

            BarterItemStack outputStack = new BarterItemStack(outputEntry.ItemId,
                                                              outputEntry.Quantity > 0 ? outputEntry.Quantity : 1);
            BarterItemStack inputStack = new BarterItemStack(inputEntry.ItemId,
                                                             inputEntry.Quantity > 0 ? inputEntry.Quantity : 1);

            BarterItemStack[] inputs = new BarterItemStack[]{inputStack};
            // Here Stock below 1 means 10. For example, input Stock 3 and output Stock 0 give
            // min(3, 10) = 3. With PoolEntry defaults both are 1, so the trade stock is 1.
            int maxStock = Math.min(inputEntry.Stock > 0 ? inputEntry.Stock : 10,
                                    outputEntry.Stock > 0 ? outputEntry.Stock : 10);

            out.add(new BarterTrade(outputStack, inputs, maxStock));
        }
    }

    /**
     * The caller guarantees a non-empty pool. Non-positive weights count as 1, so the total is
     * positive here. For example, weights 40 and 10 give a total of 50, and a roll up to 40 picks
     * the first entry, about 80% of the time.
     */
    private static DungeonFrameworkMutateBarterShopAsset.PoolEntry weightedRandomFrom(
        DungeonFrameworkMutateBarterShopAsset.PoolEntry[] pool) {

        double total = 0.0;
        for (DungeonFrameworkMutateBarterShopAsset.PoolEntry p : pool) {
            double w = p.Weight > 0.0 ? p.Weight : 1.0;
            total += w;
        }

        if (total <= 0.0) {
            return pool[RANDOM.nextInt(pool.length)];
        }

        double roll = RANDOM.nextDouble() * total;
        double cumulative = 0.0;
        for (DungeonFrameworkMutateBarterShopAsset.PoolEntry p : pool) {
            double w = p.Weight > 0.0 ? p.Weight : 1.0;
            cumulative += w;
            if (roll <= cumulative) {
                return p;
            }
        }
        // Reached only if floating-point rounding leaves roll above the final cumulative sum.
        return pool[pool.length - 1];
    }
}
