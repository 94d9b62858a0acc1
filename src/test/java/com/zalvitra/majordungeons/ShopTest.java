/*
 * Checks barter shops end to end through TestHost, which boots one server per test JVM with the
 * test pack loaded. The trade-list tests read shop assets straight from the asset map after
 * startup mutations have run. The keeper tests open a shop with openShop, then send page events as
 * "!event" JSON lines and read the printed UI set/append lines and the "!look" hotbar dump. The
 * server and its players persist across tests, so each test acts as its own player to keep
 * inventories and stock apart. The last test asks DropListPreviewService for reward odds directly.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.features.shop.preview.DropListPreviewService;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** S1-S3: barter shop mutations at start, the tabbed barter page an NPC opens, and its Devil's Deals tab. */
class ShopTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    /** The shop's trades as "quantity output for quantity input, stock". */
    private static List<String> trades(String shopId) {
        // Only the first input of each trade is formatted, so a trade with several inputs is shown
        // by its first input alone.
        return Arrays.stream(BarterShopAsset.getAssetMap().getAsset(shopId).getTrades())
                .map(t -> t.getOutput().getQuantity() + " " + t.getOutput().getItemId() + " for "
                        + t.getInput()[0].getQuantity() + " " + t.getInput()[0].getItemId() + ", stock " + t.getMaxStock())
                .toList();
    }

    /** As a new player at z (away from the others) holding {@code gives}, opens the shop of a new keeper. */
    private static List<String> openShop(String player, int z, String... gives) {
        List<String> lines = new ArrayList<>(List.of("!as " + player, "!pos 0 64 " + z));
        for (String give : gives) lines.add("!give " + give);
        lines.add("!spawn Test_Shop_Keeper 2 64 2");
        // The last printed line is taken as the spawn report; after trimming, its second
        // space-separated word is used as the keeper's id for "!interact".
        String spawned = TestHost.run(lines.toArray(String[]::new)).getLast();
        return TestHost.run("!interact " + spawned.trim().split(" ")[1]);
    }

    @Test
    void startAppendsTheMutationTradesToTheNamedShop() {
        // The list is compared in order and element by element, so the two identical herb trades
        // must both be present; a mutation that merged or dropped duplicates would fail here.
        assertEquals(List.of("1 Test_Shop_Gem for 3 Dark_Coin_I, stock 5", "1 Test_Shop_Gem for 2 Test_Shop_Herb, stock 4",
                "1 Test_Shop_Gem for 2 Test_Shop_Herb, stock 4"), trades("Test_Shop"));
    }

    @Test
    void mutationFreezesTradeSlotsAndReadsPoolDefaults() {
        BarterShopAsset rotating = BarterShopAsset.getAssetMap().getAsset("Test_Shop_Rotating");
        // A null slot list shows that the rotating slots were replaced by fixed trades at start,
        // and those fixed trades are what trades() reads below.
        assertNull(rotating.getTradeSlots());
        List<String> trades = trades("Test_Shop_Rotating");
        // Two of the slot's three trades, then one trade of the first pool (SlotCount 0, Quantity 0, Stock 0);
        // the pool without inputs adds none.
        assertEquals(3, trades.size(), trades.toString());
        // Which two of the slot's trades were picked is not fixed, so the regex only pins the
        // shape and allows an input of 1, 2 or 3 coins.
        assertTrue(trades.subList(0, 2).stream().allMatch(t -> t.matches("1 Test_Shop_Gem for [123] Dark_Coin_I, stock 1")), trades.toString());
        assertEquals("2 Test_Shop_Gem for 1 Test_Shop_Herb, stock 7", trades.get(2));
    }

    @Test
    void keeperOpensTheTabbedShopAndATradeTakesInputsAndGivesTheOutput() {
        // Ada starts with 20 coins and no herbs, which decides the afford flags checked below.
        List<String> open = openShop("Ada", 100, "Dark_Coin_I 20");
        assertTrue(open.stream().anyMatch(l -> l.endsWith(" open] TabbedBarterPage")), open.toString());
        // The expected lines match the host's printout exactly, including its six-space indent;
        // text values are the translation keys with their parameters, not resolved text.
        assertTrue(open.contains("      set #ShopTitle.Text = test.shop.name"), open.toString());
        assertTrue(open.stream().anyMatch(l -> l.contains("#TabBar.Tabs") && l.contains("Tab0") && l.contains("Tab1")), open.toString());
        assertTrue(open.contains("      set #RefreshTimer.Text = server.barter.customUI.barterPage.restocksTomorrow {restockTime=06:00}"), open.toString());
        assertTrue(open.contains("      set #CoinCount.Text = 20"), open.toString());
        assertTrue(open.contains("      set #TradeList[2] #InputSlot.ItemId = Test_Shop_Herb"), open.toString());
        // Trade 0 costs 3 coins and Ada holds 20, so it is affordable; trade 2 needs 2 herbs and
        // she holds none, so it shows the not-enough button.
        assertTrue(open.contains("      set #TradeList[0] #TradeButtonAfford.Visible = true"), open.toString());
        assertTrue(open.contains("      set #TradeList[2] #TradeButtonNotEnough.Visible = true"), open.toString());

        // Buying one of trade 0 costs 3 coins, so 20 - 3 = 17; the gem lands in the next hotbar
        // slot.
        List<String> traded = TestHost.run("!event {\"TabIndex\":\"0\",\"TradeIndex\":\"0\",\"Quantity\":\"1\"}", "!look");
        assertTrue(traded.contains("      set #CoinCount.Text = 17"), traded.toString());
        assertTrue(traded.contains("    hotbar [0:17x Dark_Coin_I, 1:1x Test_Shop_Gem]"), traded.toString());
    }

    @Test
    void tradeQuantityIsClampedByStockAndInputsAndAnUnaffordableTradeIsRefused() {
        // Bertram holds 13 herbs. Trade 1 clamps 10 to its stock of 4, using 8 herbs for 4 gems
        // and leaving 5. Trade 2 can then afford only 2, using 4 herbs. That leaves 1 herb, 6
        // gems, trade 1 out of stock and trade 2 with 4 - 2 = 2 in stock.
        openShop("Bertram", 200, "Test_Shop_Herb 13");
        // Shift asks for 10: trade 1 has stock 4, trade 2 then only inputs for 2 of its 4.
        List<String> bought = TestHost.run("!event {\"TabIndex\":\"0\",\"TradeIndex\":\"1\",\"Quantity\":\"1\",\"ShiftHeld\":true}",
                "!event {\"TabIndex\":\"0\",\"TradeIndex\":\"2\",\"Quantity\":\"1\",\"ShiftHeld\":true}", "!look");
        assertTrue(bought.contains("      set #TradeList[1] #OutOfStockLabel.Text = server.barter.customUI.barterPage.noStock"), bought.toString());
        assertTrue(bought.contains("      set #TradeList[2] #Stock.TextSpans = server.barter.customUI.barterPage.inStock {count=2}"), bought.toString());
        assertTrue(bought.contains("    hotbar [0:1x Test_Shop_Herb, 1:6x Test_Shop_Gem]"), bought.toString());

        // A plain click asks for one of trade 2, which needs 2 herbs against the 1 left, so
        // nothing changes and no page update is printed.
        List<String> refused = TestHost.run("!event {\"TabIndex\":\"0\",\"TradeIndex\":\"2\",\"Quantity\":\"1\"}", "!look");
        assertTrue(refused.contains("    hotbar [0:1x Test_Shop_Herb, 1:6x Test_Shop_Gem]"), refused.toString());
        assertTrue(refused.stream().noneMatch(l -> l.contains("[page update]")), refused.toString());
    }

    @Test
    void anOutputThatDoesNotFitIsDropped() {
        // Cyd's herb stacks leave no room for the gem, so the 3 coins are still taken (10 - 3 = 7)
        // and the gem appears in "!look" as an item entity on the ground.
        openShop("Cyd", 300, "Dark_Coin_I 10", "Test_Shop_Herb 4400");
        List<String> after = TestHost.run("!event {\"TabIndex\":\"0\",\"TradeIndex\":\"0\",\"Quantity\":\"1\"}", "!look");
        assertTrue(after.contains("      set #CoinCount.Text = 7"), after.toString());
        assertTrue(after.stream().anyMatch(l -> l.contains(" item 1x Test_Shop_Gem at ")), after.toString());
    }

    @Test
    void aKeeperNamingAnUnknownTabbedShopFailsValidation() {
        List<String> warnings = new ArrayList<>();
        // Records the raw message of every record reaching the root logger, without formatting
        // parameters, so the expected string below is compared as logged.
        Handler capture = new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // The handler is attached only around the spawn, so warnings from other tests are not
        // captured.
        Logger.getLogger("").addHandler(capture);
        List<String> out = TestHost.run("!spawn Test_Shop_Swindler 2 64 2");
        Logger.getLogger("").removeHandler(capture);
        // The spawn fails inside the host, which prints the error as an output line rather than
        // throwing out of run.
        assertEquals(List.of("  [error] java.lang.IllegalArgumentException: Unknown or invalid role Test_Shop_Swindler"), out);
        // Exactly one warning is expected, so any other warning logged during the spawn also fails
        // the test.
        assertEquals(List.of("Role Test_Shop_Swindler is not valid: The tabbed barter shop asset \"Test_Shop_Nowhere\""
                + " does not exist for attribute \"Shop\""), warnings);
    }

    @Test
    void devilsDealsTabShowsTheCardsOddsAndSellsTheSelectedDeal() {
        openShop("Dora", 400, "Dark_Coin_I 7");
        // Index -1 for both tab and trade with SelectedTab switches the page to the second tab,
        // which appends the Devil's Deals layout.
        List<String> tab = TestHost.run("!event {\"TabIndex\":\"-1\",\"TradeIndex\":\"-1\",\"SelectedTab\":\"Tab1\"}");
        assertTrue(tab.contains("      append #TradeList <- Pages/DungeonFramework/BarterShopsTabbed/DevilsDealsLayout.ui"), tab.toString());
        for (String deal : List.of("0.ItemId = DevilsDeal_Test_Shop_Blood", "1.ItemId = DevilsDeal_Test_Shop_Bone", "2.ItemId = DevilsDeal_Test_Shop_Soul")) {
            assertTrue(tab.contains("      set #DevilsDealsRoot #DealSlot" + deal), tab.toString());
        }
        // A cost of 5 matches the Blood deal bought later (7 - 5 = 2), so the first slot is
        // selected when the tab opens.
        assertTrue(tab.contains("      set #DevilsDealsRoot #SelectedCostAmount.Text = 5"), tab.toString());
        assertTrue(tab.contains("      set #DevilsDealsRoot #RewardsList[0] #RewardName.Text = test.shop.item.gem"), tab.toString());
        // The second reward is the herb with 0.75 odds from the last test, shown as 75.0%.
        assertTrue(tab.contains("      set #DevilsDealsRoot #RewardsList[1] #RewardChance.Text = 75.0%"), tab.toString());

        // Select picks the deal by TradeIndex; Purchase uses -1 and buys whatever is selected.
        // Bone costs 10 against Dora's 7 coins, so the page shows not-enough.
        List<String> bone = TestHost.run("!event {\"TabIndex\":\"1\",\"TradeIndex\":\"1\",\"Action\":\"Select\"}",
                "!event {\"TabIndex\":\"1\",\"TradeIndex\":\"-1\",\"Action\":\"Purchase\"}");
        assertTrue(bone.contains("      set #DevilsDealsRoot #SelectedCostAmount.Text = 10"), bone.toString());
        assertTrue(bone.contains("      set #DevilsDealsRoot #PurchaseButtonNotEnough.Visible = true"), bone.toString());
        assertTrue(bone.contains("      set #DevilsDealsRoot #RewardsList[0] #RewardQuantity.Text = 5-9"), bone.toString());

        List<String> blood = TestHost.run("!event {\"TabIndex\":\"1\",\"TradeIndex\":\"0\",\"Action\":\"Select\"}",
                "!event {\"TabIndex\":\"1\",\"TradeIndex\":\"-1\",\"Action\":\"Purchase\"}", "!look");
        // Blood costs 5, so 7 - 5 = 2 coins remain, and the deal item itself goes into the hotbar.
        assertTrue(blood.contains("      set #CoinCount.Text = 2"), blood.toString());
        assertTrue(blood.contains("    hotbar [0:2x Dark_Coin_I, 1:1x DevilsDeal_Test_Shop_Blood]"), blood.toString());
    }

    /**
     * Locale.ROOT keeps the decimal point a '.' whatever the JVM's default locale is.
     */
    @Test
    void rewardOddsGateMultipleDrawsWeighChoicesAndExpandEachListOnce() {
        // Multiple over 1-3 draws: weight 100 always, weight 50 in 1 - 0.5^2; the nested Choice gives its
        // coin 1 in 100 and its reference back to the first list adds nothing.
        assertEquals(List.of("Test_Shop_Gem 2-2 1.0000", "Test_Shop_Herb 1-3 0.7500", "Dark_Coin_I 50-50 0.0100"),
                DropListPreviewService.resolve("DevilsDeal_Rewards_Test_Shop_Blood").stream().map(e -> String.format(Locale.ROOT,
                        "%s %d-%d %.4f", e.itemId(), e.quantityMin(), e.quantityMax(), e.probability())).toList());
        // The Soul list resolves to no entries, so the preview shows nothing for it.
        assertEquals(List.of(), DropListPreviewService.resolve("DevilsDeal_Rewards_Test_Shop_Soul"));
    }
}
