/*
 * Renders a server-side custom UI page for a barter shop split into tabs and applies the trades
 * the player makes on it. build appends the page shell, fills in the title and the tab bar, then
 * draws the active tab's body. That body is either a scrollable trade-row list or the three-card
 * Devil's Deals layout with a detail panel. Client events are decoded by
 * TabbedBarterEventData.CODEC into handleDataEvent, which routes them to a tab switch, a Devil's
 * Deals select or purchase, or handleTrade. handleTrade moves items and records the trade in
 * BarterShopState, then sends a partial update that reuses the rows and bindings from the last
 * full draw. activeTab and selectedDealIndex are per-page state shared by all of these paths, and
 * every event is checked against them.
 */
package com.evvoria.dungeonframework.ui;

import com.evvoria.dungeonframework.features.shop.DungeonFrameworkTabbedBarterShopAsset;
import com.evvoria.dungeonframework.features.shop.preview.DropListPreviewService;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterItemStack;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopState;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterTrade;
import com.hypixel.hytale.builtin.adventure.shop.barter.RefreshInterval;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.item.ItemModule;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Multi-tab barter shop panel: a horizontal tab bar above the trade list. Each tab is bound to a
 * {@link BarterShopAsset} via {@link DungeonFrameworkTabbedBarterShopAsset#getTabs()}.
 *
 * <p>Tab body content has two modes:
 * <ul>
 *   <li><b>Default</b>: scrollable trade list ({@code BarterTradeListRow.ui}).</li>
 *   <li><b>{@code DevilsDeals}</b>: custom three-card layout with a detail panel showing the
 *   selected card's cost and reward preview ({@code DevilsDealsLayout.ui}).</li>
 * </ul>
 */
public class TabbedBarterPage extends InteractiveCustomUIPage<TabbedBarterPage.TabbedBarterEventData> {

    /**
     * UI documents used by this page: the page shell, one row appended per default-layout trade,
     * the Devil's Deals body appended into #TradeList, and one row per reward preview entry.
     */
    private static final String TABBED_BARTER_SHOP = "Pages/DungeonFramework/BarterShopsTabbed/TabbedBarterPage.ui";
    private static final String TABBED_BARTER_TRADE = "Pages/DungeonFramework/BarterShopsTabbed/BarterTradeListRow.ui";
    private static final String DEVILS_DEALS_LAYOUT = "Pages/DungeonFramework/BarterShopsTabbed/DevilsDealsLayout.ui";
    private static final String DEVILS_DEALS_REWARD_ROW = "Pages/DungeonFramework/BarterShopsTabbed/DevilsDealsRewardRow.ui";

    /** Value of a tab's {@code customLayoutId} that selects the Devil's Deals layout. */
    public static final String LAYOUT_DEVILS_DEALS = "DevilsDeals";

    /**
     * Item id counted in the player's hotbar-first combined inventory to fill #CoinCount on every
     * draw and refresh; it only feeds that label, since trade costs come from each trade's own
     * inputs.
     */
    private static final String CURRENCY_ITEM_ID = "Dark_Coin_I";

    /** Prefix shared by Devil's Deals bundle items — derives the matching {@code DevilsDeal_Rewards_*} id. */
    private static final String DEAL_ITEM_PREFIX = "DevilsDeal_";
    /**
     * Replacement prefix that dealItemIdToRewardsListId puts in front of the part after
     * DEAL_ITEM_PREFIX to form the drop list id passed to DropListPreviewService.
     */
    private static final String DEAL_REWARDS_PREFIX = "DevilsDeal_Rewards_";

    /**
     * Null when the constructor's id has no asset; build and handleDataEvent then return at once,
     * so the page draws nothing and ignores every event.
     */
    private final DungeonFrameworkTabbedBarterShopAsset tabbedAsset;
    /**
     * Index into tabbedAsset.getTabs(). It is clamped in build and changed only by
     * handleTabSwitch. It is also embedded as TabIndex in row and card events so that handlers can
     * drop events bound while another tab was shown.
     */
    private int activeTab = 0;

    /** Currently focused deal card index (DevilsDeals layout only). */
    private int selectedDealIndex = 0;

    public TabbedBarterPage(@Nonnull PlayerRef playerRef, @Nonnull String tabbedShopId) {
        // CODEC turns each client event payload into a TabbedBarterEventData before
        // handleDataEvent receives it.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, TabbedBarterEventData.CODEC);
        // The asset is resolved once and kept for the life of the page; an unknown id leaves the
        // field null rather than throwing here.
        this.tabbedAsset = DungeonFrameworkTabbedBarterShopAsset.getAssetMap().getAsset(tabbedShopId);
    }

    /**
     * Full draw of the page. The shell must be appended first because every later selector
     * (#ShopTitle, #TabBar, #TradeList, #CoinCount) targets elements inside it.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // No asset means nothing is appended at all, not even the shell.
        if (tabbedAsset == null) return;
        DungeonFrameworkTabbedBarterShopAsset.TabConfig[] tabs = tabbedAsset.getTabs();
        // A null or empty tab array also leaves the page blank; this check is what makes
        // tabs[activeTab] below safe.
        if (tabs == null || tabs.length == 0) return;

        commandBuilder.append(TABBED_BARTER_SHOP);

        // Merchant open sound
        int menuOpenIndex = SoundEvent.getAssetMap().getIndex("SFX_Merchant_Open");
        // The open sound is played on every full build, in the UI sound category and only to this
        // player.
        SoundUtil.playSoundEvent2dToPlayer(this.playerRef, menuOpenIndex, SoundCategory.UI);

        // When the asset has no display name key, its id is used as the translation key.
        String titleKey = tabbedAsset.getDisplayNameKey() != null
                ? tabbedAsset.getDisplayNameKey()
                : tabbedAsset.getId();
        commandBuilder.set("#ShopTitle.Text", Message.translation(titleKey));

        // Keeps tabs[activeTab] in range, for example an activeTab of 5 with three tabs becomes 2.
        // Because activeTab starts at 0, the first build shows the first tab.
        activeTab = clamp(activeTab, tabs.length - 1);
        buildTabs(commandBuilder, eventBuilder, tabs);
        buildActiveTabBody(commandBuilder, eventBuilder, store, tabs[activeTab]);
    }

    private void buildActiveTabBody(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull UIEventBuilder eventBuilder,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull DungeonFrameworkTabbedBarterShopAsset.TabConfig tabConfig) {
        // Only the exact id "DevilsDeals" selects the card layout. Calling equals on the constant
        // means a null customLayoutId falls to the default trade list instead of throwing.
        if (LAYOUT_DEVILS_DEALS.equals(tabConfig.customLayoutId)) {
            buildDevilsDealsLayout(commandBuilder, eventBuilder, store, tabConfig);
        } else {
            buildActiveTabTrades(commandBuilder, eventBuilder, store, tabConfig);
        }
    }

    /**
     * Push the {@code #TabBar.Tabs} BSON array of tab entries, select the active tab and bind
     * {@code SelectedTabChanged} so tab switches are reported back to this page.
     */
    private void buildTabs(@Nonnull UICommandBuilder commandBuilder,
                           @Nonnull UIEventBuilder eventBuilder,
                           @Nonnull DungeonFrameworkTabbedBarterShopAsset.TabConfig[] tabs) {
        BsonArray tabArray = new BsonArray();
        for (int i = 0; i < tabs.length; i++) {
            DungeonFrameworkTabbedBarterShopAsset.TabConfig cfg = tabs[i];
            // A null icon path is treated as empty, which leaves out both Icon keys for that tab.
            String iconPath = cfg.iconTexturePath != null ? cfg.iconTexturePath : "";

            BsonDocument tabDoc = new BsonDocument();
            // Ids follow "Tab" + array index, the convention parseTabIndex reverses when
            // SelectedTabChanged reports the new tab's Id.
            tabDoc.put("Id", new BsonString(tabId(i)));
            if (!iconPath.isEmpty()) {
                BsonValue iconVal = new BsonString(iconPath);
                tabDoc.put("Icon", iconVal);
                // Same icon for the selected state.
                tabDoc.put("IconSelected", iconVal);
            }
            // A null label key also counts as empty, so the tab gets no TooltipText entry.
            String tooltip = cfg.labelKey != null ? cfg.labelKey : "";
            if (!tooltip.isEmpty()) {
                // Localizable text — encode as a LocalizableString so the client resolves the translation key.
                tabDoc.put("TooltipText", LocalizableString.CODEC.encode(
                        LocalizableString.fromMessageId(tooltip),
                        ExtraInfo.THREAD_LOCAL.get()));
            }
            // Tab documents are added in array order, so entry i corresponds to tabs[i] and to id
            // "Tab" + i.
            tabArray.add(tabDoc);
        }

        // The array reaches #TabBar.Tabs only through the reflective call; if that call fails, the
        // selection and event binding below are still set.
        setBsonValue(commandBuilder, tabArray);
        commandBuilder.set("#TabBar.SelectedTab", tabId(activeTab));
        // The binding sends TabIndex and TradeIndex of -1, which keeps isTradeAction false.
        // handleDataEvent recognises a tab switch by the SelectedTab value the event carries
        // instead.
        eventBuilder.addEventBinding(CustomUIEventBindingType.SelectedTabChanged, "#TabBar", EventData.of("TabIndex", "-1")
                .append("TradeIndex", "-1")
                .append("Quantity", "1"), false);
    }

    /**
     * Inverse of parseTabIndex: index 2 gives "Tab2".
     */
    private static @Nonnull String tabId(int i) {
        return "Tab" + i;
    }

    /**
     * Clamps v into 0..max, for example clamp(7, 2) is 2 and clamp(-3, 2) is 0. A negative max, as
     * produced by length - 1 on an empty array, yields 0, so callers must still bounds-check
     * before indexing.
     */
    private static int clamp(int v, int max) {
        if (max < 0) return 0;
        return Math.max(0, Math.min(max, v));
    }

    /** Reflective access to {@code UICommandBuilder.setBsonValue}, writing {@code #TabBar.Tabs}. */
    private static void setBsonValue(@Nonnull UICommandBuilder commandBuilder, @Nonnull BsonValue value) {
        try {
            // The method is looked up on every call. getDeclaredMethod only finds methods declared
            // on UICommandBuilder itself, and setAccessible allows a non-public method to be
            // invoked.
            Method m = UICommandBuilder.class.getDeclaredMethod("setBsonValue", String.class, BsonValue.class);
            m.setAccessible(true);
            m.invoke(commandBuilder, "#TabBar.Tabs", value);
        } catch (Exception ignored) {
            // On failure the tab list is simply not set.
        }
    }

    /** Per-trade input affordability computed against the player's hotbar-first combined inventory. */
    private record Affordability(boolean canAfford, int playerHas) {
        /**
         * Used for trades without inputs: such a trade counts as affordable and its have count
         * reads 0.
         */
        static Affordability none() { return new Affordability(true, 0); }
    }

    /** Only the first input is checked. */
    @Nonnull
    private Affordability computeAffordability(@Nonnull BarterTrade trade, @Nullable ItemContainer playerInv) {
        // Trades with no inputs skip the inventory scan entirely.
        if (trade.getInput().length == 0) return Affordability.none();
        BarterItemStack firstInput = trade.getInput()[0];
        String inputItemId = firstInput.getItemId();
        int need = firstInput.getQuantity();
        // An input item that ItemModule doesn't know makes the trade unaffordable without counting
        // anything.
        if (!ItemModule.exists(inputItemId)) return new Affordability(false, 0);
        // A null inventory, when the player has no entity reference, counts as holding none. For
        // example, need 3 while holding 2 gives canAfford false and playerHas 2.
        int playerHas = playerInv != null ? countItemsInContainer(playerInv, inputItemId) : 0;
        return new Affordability(playerHas >= need, playerHas);
    }

    /**
     * Render one trade row at the given selector index. When {@code writeStaticSlots} is true, also sets
     * static slot data — output item and quantity, input item and quantity. The initial build needs
     * these; post-trade refresh skips them since they don't change between trades.
     */
    private void renderTradeRow(@Nonnull UICommandBuilder commandBuilder,
                                @Nonnull String rowSel,
                                @Nonnull BarterTrade trade,
                                int stock,
                                boolean valid,
                                @Nonnull Affordability affordability,
                                boolean writeStaticSlots) {
        // Item identity and quantity labels are written only on the initial row draw; refreshes
        // pass false and keep what was set.
        if (writeStaticSlots) {
            commandBuilder.set(rowSel + " #OutputSlot.ItemId", getSafeItemId(trade.getOutput().getItemId()));
            int outputQty = trade.getOutput().getQuantity();
            // A quantity of 1 leaves the label blank, so only multi-item outputs show a number;
            // the input label below follows the same rule.
            commandBuilder.set(rowSel + " #OutputQuantity.Text", outputQty > 1 ? String.valueOf(outputQty) : "");
        }
        // The input slot, its border and the have label are only touched when the trade has at
        // least one input, and only the first input is shown.
        if (trade.getInput().length > 0) {
            BarterItemStack firstInput = trade.getInput()[0];
            String inputItemId = firstInput.getItemId();
            int inputQty = firstInput.getQuantity();
            if (writeStaticSlots) {
                commandBuilder.set(rowSel + " #InputSlot.ItemId", getSafeItemId(inputItemId));
                commandBuilder.set(rowSel + " #InputQuantity.Text", inputQty > 1 ? String.valueOf(inputQty) : "");
            }
            // Affordability-dependent state, written on every refresh.
            commandBuilder.set(rowSel + " #InputSlotBorder.Background", affordability.canAfford ? "#2a5a3a" : "#5a2a2a");
            // The label shows how many of the first input the player holds, taken from
            // computeAffordability, not the amount needed.
            commandBuilder.set(rowSel + " #HaveNeedLabel.Text", Message.translation("server.barter.customUI.barterPage.quantityStock")
                    .param("count", affordability.playerHas));
            commandBuilder.set(rowSel + " #HaveNeedLabel.Style.TextColor", affordability.canAfford ? "#3d913f" : "#962f2f");
        }

        // A trade is unusable when any item is unknown or stock is 0 or less. When an item is
        // unknown, the invalid-item label wins over the no-stock label.
        boolean outOfStockOrInvalid = !valid || stock <= 0;
        if (outOfStockOrInvalid) {
            // Both trade buttons and the stock label are hidden behind the overlay. The early
            // return below leaves them hidden until a later render takes the in-stock path.
            commandBuilder.set(rowSel + " #TradeButtonAfford.Visible", false);
            commandBuilder.set(rowSel + " #TradeButtonNotEnough.Visible", false);
            commandBuilder.set(rowSel + " #Stock.Visible", false);
            commandBuilder.set(rowSel + " #OutOfStockOverlay.Visible", true);
            if (!valid) {
                commandBuilder.set(rowSel + " #OutOfStockLabel.Text", Message.translation("server.barter.customUI.barterPage.invalidItem"));
                commandBuilder.set(rowSel + " #OutOfStockLabel.Style.TextColor", "#cc8844");
            } else {
                commandBuilder.set(rowSel + " #OutOfStockLabel.Text", Message.translation("server.barter.customUI.barterPage.noStock"));
                commandBuilder.set(rowSel + " #OutOfStockLabel.Style.TextColor", "#cc4444");
            }
            // The afford button is disabled as well as hidden, which blocks activation even if it
            // is made visible again elsewhere.
            commandBuilder.set(rowSel + " #TradeButtonAfford.Disabled", true);
            return;
        }

        // Re-enable in case a prior refresh set Disabled / Visible=false.
        commandBuilder.set(rowSel + " #OutOfStockOverlay.Visible", false);
        // The in-stock path has to undo Disabled and the overlay explicitly, because refreshes
        // reuse the same row elements rather than appending new ones.
        commandBuilder.set(rowSel + " #TradeButtonAfford.Disabled", false);
        // Stock count shown is the remaining stock passed in, for example "4" after one of five
        // was bought.
        commandBuilder.set(rowSel + " #Stock.TextSpans", Message.translation("server.barter.customUI.barterPage.inStock").param("count", stock));
        // Exactly one of the two buttons is visible. Only #TradeButtonAfford gets trade event
        // bindings, so the not-enough button only signals the state.
        commandBuilder.set(rowSel + " #TradeButtonAfford.Visible", affordability.canAfford);
        commandBuilder.set(rowSel + " #TradeButtonNotEnough.Visible", !affordability.canAfford);
    }

    private void buildActiveTabTrades(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull UIEventBuilder eventBuilder,
                                      @Nonnull Store<EntityStore> store,
                                      @Nonnull DungeonFrameworkTabbedBarterShopAsset.TabConfig tabConfig) {
        // With no shop asset the body is left untouched, including the timer, the coin count and
        // any rows from a previously drawn tab.
        BarterShopAsset shopAsset = BarterShopAsset.getAssetMap().getAsset(tabConfig.shopId);
        if (shopAsset == null) return;

        WorldTimeResource timeResource = store.getResource(WorldTimeResource.getResourceType());
        Instant gameTime = timeResource.getGameTime();
        BarterShopState barterState = BarterShopState.get();

        // Trades and stock are read at the same game time. Stock entry i belongs to trade i, and a
        // stock array shorter than the trade list treats the missing entries as 0.
        BarterTrade[] trades = barterState.getResolvedTrades(shopAsset, gameTime);
        int[] stockArray = barterState.getStockArray(shopAsset, gameTime);

        // Refresh timer
        Message refreshMsg = getRefreshTimerText(barterState, gameTime, shopAsset);
        // An empty translation is set when there is no timer text, so a label left over from a
        // previously shown tab is overwritten.
        commandBuilder.set("#RefreshTimer.Text", refreshMsg != null ? refreshMsg : Message.translation(""));

        // Currency — read from the hotbar-first combined container.
        Ref<EntityStore> playerEntityRef = this.playerRef.getReference();
        // The hotbar-first combined container is the same view handleTrade later takes items from,
        // so the shown counts match what a trade can use.
        CombinedItemContainer playerInv = playerEntityRef != null
                ? InventoryComponent.getCombined(store, playerEntityRef, InventoryComponent.HOTBAR_FIRST)
                : null;
        int coinCount = playerInv != null ? countItemsInContainer(playerInv, CURRENCY_ITEM_ID) : 0;
        commandBuilder.set("#CoinCount.Text", String.valueOf(coinCount));

        // Clearing first removes rows or the Devil's Deals layout of the previous tab, so the row
        // for trade i ends up at #TradeList[i].
        commandBuilder.clear("#TradeList");
        for (int i = 0; i < trades.length; i++) {
            BarterTrade trade = trades[i];
            String rowSel = "#TradeList[" + i + "]";
            // The same defensive stock lookup is repeated in updateAfterTrade so that both paths
            // render identical values.
            int stock = i < stockArray.length ? stockArray[i] : 0;

            // The row must be appended before renderTradeRow runs, since its selectors address the
            // new row by index.
            commandBuilder.append("#TradeList", TABBED_BARTER_TRADE);
            renderTradeRow(commandBuilder, rowSel, trade, stock, isTradeValid(trade), computeAffordability(trade, playerInv), true);

            // Left and right click both request a trade at qty 1.
            EventData tradeEvent = EventData.of("TabIndex", String.valueOf(activeTab))
                    .append("TradeIndex", String.valueOf(i))
                    .append("Quantity", "1");
            // Both bindings share one payload with the current activeTab, so handleTrade can
            // reject clicks that arrive after a tab switch.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSel + " #TradeButtonAfford", tradeEvent, false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.RightClicking, rowSel + " #TradeButtonAfford", tradeEvent, false);
        }
    }

    /**
     * Entry point for every decoded client event. The asset and tab checks mirror those in build,
     * so events on a blank page do nothing.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull TabbedBarterEventData data) {
        if (tabbedAsset == null) return;
        DungeonFrameworkTabbedBarterShopAsset.TabConfig[] tabs = tabbedAsset.getTabs();
        if (tabs == null || tabs.length == 0) return;

        // Tab switches are handled before any layout-specific routing, so they work the same from
        // either body type.
        if (data.isTabSwitch()) {
            // SelectedTabChanged reports the Id of the newly-active Tab (not an integer index).
            // Parse our own "TabN" convention back to an index.
            int idx = parseTabIndex(data.getSelectedTabId());
            // A negative index from an unparseable id is dropped here; handleTabSwitch still
            // checks the upper bound.
            if (idx >= 0) {
                handleTabSwitch(store, tabs, idx);
            }
            return;
        }

        // On a Devil's Deals tab every non-tab event goes to its own handler, including purchase
        // events with TradeIndex -1 that isTradeAction would reject.
        if (LAYOUT_DEVILS_DEALS.equals(tabs[activeTab].customLayoutId)) {
            handleDevilsDealsEvent(store, tabs, data);
            return;
        }

        // Default-tab events whose TradeIndex is -1 are ignored.
        if (data.isTradeAction()) {
            handleTrade(store, tabs, data);
        }
    }

    /**
     * For example "Tab3" gives 3. Null, "Shop1" or "TabX" give -1, and "Tab-2" parses to -2, which
     * the caller's idx >= 0 check rejects.
     */
    private static int parseTabIndex(@Nullable String tabId) {
        if (tabId == null || !tabId.startsWith("Tab")) return -1;
        try {
            return Integer.parseInt(tabId.substring("Tab".length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void handleTabSwitch(@Nonnull Store<EntityStore> store,
                                 @Nonnull DungeonFrameworkTabbedBarterShopAsset.TabConfig[] tabs,
                                 int newTab) {
        // An out-of-range index or a click on the current tab is a no-op, which avoids redrawing
        // an unchanged body.
        if (newTab < 0 || newTab >= tabs.length || newTab == activeTab) return;
        activeTab = newTab;
        // Reset so that a Devil's Deals tab always opens on its first card; renderDevilsDealsPanel
        // clamps it again against the trade count.
        selectedDealIndex = 0;

        // A fresh pair of builders carries an incremental update. Only the tab selection and the
        // body are sent; the tab bar entries from build stay as they were.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        commandBuilder.set("#TabBar.SelectedTab", tabId(activeTab));
        buildActiveTabBody(commandBuilder, eventBuilder, store, tabs[activeTab]);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    private void handleTrade(@Nonnull Store<EntityStore> store,
                             @Nonnull DungeonFrameworkTabbedBarterShopAsset.TabConfig[] tabs,
                             @Nonnull TabbedBarterEventData data) {
        // Requests whose tab differs from activeTab are dropped even if their trade index would be
        // valid for the current tab.
        if (data.getTabIndex() != activeTab) return; // Stale event; ignore.
        int requestedQuantity = data.getQuantity();
        // A zero or negative quantity from the payload stops here, before any state is read.
        if (requestedQuantity <= 0) return;

        BarterShopAsset shopAsset = BarterShopAsset.getAssetMap().getAsset(tabs[activeTab].shopId);
        if (shopAsset == null) return;

        WorldTimeResource timeResource = store.getResource(WorldTimeResource.getResourceType());
        Instant gameTime = timeResource.getGameTime();
        BarterShopState barterState = BarterShopState.get();
        // Trades are resolved again on the server and the client-sent index is bounds-checked
        // against that list, not against what was drawn.
        BarterTrade[] trades = barterState.getResolvedTrades(shopAsset, gameTime);
        int tradeIndex = data.getTradeIndex();
        if (tradeIndex < 0 || tradeIndex >= trades.length) return;

        BarterTrade trade = trades[tradeIndex];
        if (!isTradeValid(trade)) return;

        BarterShopState.ShopInstanceState shopState = barterState.getOrCreateShopState(shopAsset, gameTime);
        // Stock comes from the live shop instance state. An exhausted trade returns before the
        // player's inventory is touched.
        if (shopState.getCurrentStock()[tradeIndex] <= 0) return;

        Ref<EntityStore> playerEntityRef = this.playerRef.getReference();
        // Without an entity reference or a Player component no items can be moved, so the trade is
        // abandoned with nothing changed.
        if (playerEntityRef == null) return;
        Player playerComp = store.getComponent(playerEntityRef, Player.getComponentType());
        if (playerComp == null) return;

        CombinedItemContainer container = InventoryComponent.getCombined(store, playerEntityRef, InventoryComponent.HOTBAR_FIRST);

        // Clamp quantity by stock + available inputs
        int maxQty = Math.min(requestedQuantity, shopState.getCurrentStock()[tradeIndex]);
        for (BarterItemStack inputStack : trade.getInput()) {
            int has = countItemsInContainer(container, inputStack.getItemId());
            int canAfford = has / inputStack.getQuantity();
            maxQty = Math.min(maxQty, canAfford);
        }
        // If any input is short for even one trade, or stock allows none, nothing is consumed.
        if (maxQty <= 0) return;

        // Consume inputs
        for (BarterItemStack inputStack : trade.getInput()) {
            // Each input is removed as its quantity times maxQty, for example 3 × 2 = 6, in the
            // same container the counts came from.
            removeItemsFromContainer(container, inputStack.getItemId(), inputStack.getQuantity() * maxQty);
        }

        // Grant output; whatever doesn't fit is dropped at the player
        BarterItemStack output = trade.getOutput();
        // The output is scaled the same way: 5 per trade × 2 = 10 items in one stack.
        ItemStack outputStack = new ItemStack(output.getItemId(), output.getQuantity() * maxQty);
        ItemStackTransaction transaction = container.addItemStack(outputStack);
        ItemStack remainder = transaction.getRemainder();
        // If only part fits, for example 10 offered with a remainder of 3, the player gets a
        // pickup notice for 7 and the 3 are dropped at the player.
        if (remainder != null && !remainder.isEmpty()) {
            int added = outputStack.getQuantity() - remainder.getQuantity();
            if (added > 0) {
                ItemStack addedStack = outputStack.withQuantity(added);
                if (addedStack != null) {
                    Player.notifyPickupItem(playerEntityRef, addedStack, null, store);
                }
            }
            ItemUtils.dropItem(playerEntityRef, remainder, store);
        } else {
            // With no remainder the whole stack fitted, so the notice covers the full output.
            Player.notifyPickupItem(playerEntityRef, outputStack, null, store);
        }

        // Stock and shop state are updated after the items moved, using the same game time and the
        // clamped quantity, not the requested one.
        barterState.executeTrade(shopAsset, tradeIndex, maxQty, gameTime);

        // The refresh style follows the active tab's layout, which matters because Devil's Deals
        // purchases also arrive here.
        if (LAYOUT_DEVILS_DEALS.equals(tabs[activeTab].customLayoutId)) {
            updateDevilsDealsAfterTrade(store, shopAsset);
        } else {
            updateAfterTrade(store, shopAsset);
        }
    }

    /**
     * Partial update after a trade — refreshes the coin count and each existing row's dynamic state
     * in place, without re-appending rows.
     */
    private void updateAfterTrade(@Nonnull Store<EntityStore> store, @Nonnull BarterShopAsset shopAsset) {
        // Only commands are rebuilt here. The row event bindings from buildActiveTabTrades stay
        // valid because rows keep their indices.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        WorldTimeResource timeResource = store.getResource(WorldTimeResource.getResourceType());
        Instant gameTime = timeResource.getGameTime();
        BarterShopState barterState = BarterShopState.get();
        // Trades are resolved anew, so rows reflect stock after executeTrade, and an empty stock
        // switches a row to the overlay.
        BarterTrade[] trades = barterState.getResolvedTrades(shopAsset, gameTime);
        int[] stockArray = barterState.getStockArray(shopAsset, gameTime);

        Ref<EntityStore> playerEntityRef = this.playerRef.getReference();
        CombinedItemContainer playerInv = playerEntityRef != null
                ? InventoryComponent.getCombined(store, playerEntityRef, InventoryComponent.HOTBAR_FIRST)
                : null;

        // The coin count is recomputed from the inventory after the items moved, so spent coins
        // show at once.
        int coinCount = playerInv != null ? countItemsInContainer(playerInv, CURRENCY_ITEM_ID) : 0;
        commandBuilder.set("#CoinCount.Text", String.valueOf(coinCount));

        // Overwrite each row's dynamic state in place. writeStaticSlots=false — item identity / output
        // qty don't change between trades. renderTradeRow re-enables .Disabled when transitioning out of a
        // previously out-of-stock state.
        for (int i = 0; i < trades.length; i++) {
            BarterTrade trade = trades[i];
            String rowSel = "#TradeList[" + i + "]";
            int stock = i < stockArray.length ? stockArray[i] : 0;
            renderTradeRow(commandBuilder, rowSel, trade, stock, isTradeValid(trade),
                    computeAffordability(trade, playerInv), false);
        }

        // An empty event builder is sent, so no bindings are added or replaced.
        sendUpdate(commandBuilder, new UIEventBuilder(), false);
    }

    /** Restock label for the shop, or null when there is no refresh interval or no refresh pending. */
    @Nullable
    private Message getRefreshTimerText(@Nonnull BarterShopState barterState, @Nonnull Instant gameTime,
                                        @Nonnull BarterShopAsset shopAsset) {
        // Shops without a refresh interval never show a restock label.
        RefreshInterval interval = shopAsset.getRefreshInterval();
        if (interval == null) return null;

        BarterShopState.ShopInstanceState shopState = barterState.getOrCreateShopState(shopAsset, gameTime);
        Instant nextRefresh = shopState.getNextRefreshTime();
        // No scheduled refresh time on the shop state also means no label.
        if (nextRefresh == null) return null;

        Duration remaining = Duration.between(gameTime, nextRefresh);
        // A refresh time that is already due or past yields null, which callers turn into empty
        // text.
        if (remaining.isNegative() || remaining.isZero()) return null;

        // Days are bucketed by integer division of epoch seconds. For example, gameTime in day 10
        // and nextRefresh in day 12 give daysUntil 2 and the restocksInDays message with days=2.
        long currentDay = gameTime.getEpochSecond() / WorldTimeResource.SECONDS_PER_DAY;
        long refreshDay = nextRefresh.getEpochSecond() / WorldTimeResource.SECONDS_PER_DAY;
        long daysUntil = refreshDay - currentDay;
        // The shown time is the asset's restock hour on the hour; LocalTime.toString gives "06:00"
        // for hour 6.
        String timeString = LocalTime.of(shopAsset.getRestockHour(), 0).toString();
        // daysUntil can't be negative after the remaining check, so this branch covers a refresh
        // later on the same day.
        if (daysUntil <= 0L) {
            return Message.translation("server.barter.customUI.barterPage.restocksToday")
                    .param("restockTime", timeString);
        }
        if (daysUntil == 1L) {
            return Message.translation("server.barter.customUI.barterPage.restocksTomorrow")
                    .param("restockTime", timeString);
        }
        return Message.translation("server.barter.customUI.barterPage.restocksInDays")
                .param("days", (int) daysUntil);
    }

    // ---------- Devil's Deals custom layout ----------

    /**
     * Render the Devil's Deals custom layout: 3 icon-only cards + right-side detail panel.
     *
     * <p>Click semantics within this layout:
     * <ul>
     *   <li>Click a card ({@code Activating}) — sets {@code selectedDealIndex} and refreshes the panel.</li>
     *   <li>Click "Purchase" button ({@code Activating}) — routes the selected deal through the standard
     *       trade path at quantity 1.</li>
     * </ul>
     * Right-click on a card is not wired.
     */
    private void buildDevilsDealsLayout(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull UIEventBuilder eventBuilder,
                                        @Nonnull Store<EntityStore> store,
                                        @Nonnull DungeonFrameworkTabbedBarterShopAsset.TabConfig tabConfig) {
        // As in the default layout, a missing shop asset leaves the previous body in place.
        BarterShopAsset shopAsset = BarterShopAsset.getAssetMap().getAsset(tabConfig.shopId);
        if (shopAsset == null) return;

        WorldTimeResource timeResource = store.getResource(WorldTimeResource.getResourceType());
        Instant gameTime = timeResource.getGameTime();
        BarterShopState barterState = BarterShopState.get();
        // Only the trade list is resolved here; stock is checked later in handleTrade when a
        // purchase runs.
        BarterTrade[] trades = barterState.getResolvedTrades(shopAsset, gameTime);

        // No refresh timer in this layout.
        commandBuilder.set("#RefreshTimer.Text", Message.translation(""));

        // The coin count is read from the same hotbar-first view that affordability and purchases
        // use.
        Ref<EntityStore> playerEntityRef = this.playerRef.getReference();
        CombinedItemContainer playerInv = playerEntityRef != null
                ? InventoryComponent.getCombined(store, playerEntityRef, InventoryComponent.HOTBAR_FIRST)
                : null;
        int coinCount = playerInv != null ? countItemsInContainer(playerInv, CURRENCY_ITEM_ID) : 0;
        commandBuilder.set("#CoinCount.Text", String.valueOf(coinCount));

        // Any previous rows are cleared and the single layout document is appended, so its
        // elements resolve under #DevilsDealsRoot.
        commandBuilder.clear("#TradeList");
        commandBuilder.append("#TradeList", DEVILS_DEALS_LAYOUT);

        // Wire icon sources + card click handlers.
        for (int i = 0; i < 3; i++) {
            // The layout has three fixed cards no matter how many trades exist. Cards past
            // trades.length get the "Unknown" item id, and selecting them is rejected by the
            // bounds check in handleDevilsDealsEvent.
            String cardSel = "#DevilsDealsRoot #DealCard" + i;
            String slotSel = "#DevilsDealsRoot #DealSlot" + i;

            // Only the first three trades ever get a card; any further trades are unreachable in
            // this layout.
            String dealItemId = i < trades.length ? getSafeItemId(trades[i].getOutput().getItemId()) : "Unknown";
            commandBuilder.set(slotSel + ".ItemId", dealItemId);

            // The card's index i travels as TradeIndex together with Action "Select".
            EventData selectEvent = EventData.of("TabIndex", String.valueOf(activeTab))
                    .append("TradeIndex", String.valueOf(i))
                    .append("Action", "Select");
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, cardSel, selectEvent, false);
        }

        // Both Purchase buttons route through the same TradeIndex=-1 + Action=Purchase path.
        EventData purchaseEvent = EventData.of("TabIndex", String.valueOf(activeTab))
                .append("TradeIndex", "-1")
                .append("Action", "Purchase");
        // TradeIndex -1 means the deal to buy is taken from the server's selectedDealIndex, not
        // from anything the client sends.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#DevilsDealsRoot #PurchaseButtonAfford", purchaseEvent, false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#DevilsDealsRoot #PurchaseButtonNotEnough", purchaseEvent, false);

        // The panel is drawn last so it can set the Selected flags of the cards appended above.
        renderDevilsDealsPanel(commandBuilder, trades, playerInv);
    }

    /** Re-render the right-side detail panel for {@code selectedDealIndex}. */
    private void renderDevilsDealsPanel(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull BarterTrade[] trades,
                                        @Nullable ItemContainer playerInv) {
        // For example, five trades give a max of 2, so a selectedDealIndex of 4 becomes 2. With
        // zero trades, clamp returns 0, which then fails the bounds check below. Writing the value
        // back keeps purchases aimed at the highlighted card.
        int sel = clamp(selectedDealIndex, Math.min(2, trades.length - 1));
        selectedDealIndex = sel;
        for (int i = 0; i < 3; i++) {
            // Exactly one highlight is shown, or card 0's when the list is empty, because clamp
            // returns 0 in that case.
            commandBuilder.set("#DevilsDealsRoot #DealCard" + i + "Selected.Visible", i == sel);
        }

        // Reached only when there are no trades. The cost text, both purchase buttons and the
        // reward rows are all cleared.
        if (sel < 0 || sel >= trades.length) {
            // No deals to show — hide the panel entirely.
            commandBuilder.set("#DevilsDealsRoot #SelectedCostAmount.Text", "");
            commandBuilder.set("#DevilsDealsRoot #PurchaseButtonAfford.Visible", false);
            commandBuilder.set("#DevilsDealsRoot #PurchaseButtonNotEnough.Visible", false);
            commandBuilder.clear("#DevilsDealsRoot #RewardsList");
            return;
        }

        BarterTrade trade = trades[sel];
        String dealItemId = trade.getOutput().getItemId();
        // The cost shows the first input's quantity, and 0 when the trade has no inputs.
        int costAmount = trade.getInput().length > 0 ? trade.getInput()[0].getQuantity() : 0;
        commandBuilder.set("#DevilsDealsRoot #SelectedCostAmount.Text", String.valueOf(costAmount));

        // The purchase button state uses the same first-input rule as the default rows, so only
        // the first input decides which button shows.
        Affordability afford = computeAffordability(trade, playerInv);
        commandBuilder.set("#DevilsDealsRoot #PurchaseButtonAfford.Visible", afford.canAfford);
        commandBuilder.set("#DevilsDealsRoot #PurchaseButtonNotEnough.Visible", !afford.canAfford);

        // Rewards: derive the per-deal drop list id by stripping `DevilsDeal_` and prefixing `DevilsDeal_Rewards_`.
        List<DropListPreviewService.RewardEntry> rewards =
                DropListPreviewService.resolve(dealItemIdToRewardsListId(dealItemId));

        // Reward rows are cleared and rebuilt on every render, so rows of the previously selected
        // deal don't linger.
        commandBuilder.clear("#DevilsDealsRoot #RewardsList");
        for (int i = 0; i < rewards.size(); i++) {
            DropListPreviewService.RewardEntry entry = rewards.get(i);
            String rowSel = "#DevilsDealsRoot #RewardsList[" + i + "]";
            // Each row is appended before it is filled, matching the [i] index used in rowSel.
            commandBuilder.append("#DevilsDealsRoot #RewardsList", DEVILS_DEALS_REWARD_ROW);
            commandBuilder.set(rowSel + " #RewardIcon.ItemId", getSafeItemId(entry.itemId()));
            // Translated item name when the asset defines one, otherwise the raw item id.
            Item rewardItem = Item.getAssetMap().getAsset(entry.itemId());
            // Each link of the chain is null-checked before the name is used as a translation key.
            if (rewardItem != null && rewardItem.getTranslationProperties() != null
                    && rewardItem.getTranslationProperties().getName() != null) {
                commandBuilder.set(rowSel + " #RewardName.Text",
                        Message.translation(rewardItem.getTranslationProperties().getName()));
            } else {
                commandBuilder.set(rowSel + " #RewardName.Text", entry.itemId());
            }
            // Shows a single number when min equals max, otherwise a range.
            commandBuilder.set(rowSel + " #RewardQuantity.Text", formatQty(entry.quantityMin(), entry.quantityMax()));
            // The probability is formatted by formatPercent with the precision rules described
            // there.
            commandBuilder.set(rowSel + " #RewardChance.Text", formatPercent(entry.probability()));
        }
    }

    /**
     * Handle Devil's Deals-specific events.
     *   - Select: change {@code selectedDealIndex}, re-render the detail panel only.
     *   - Purchase: synthesize a {@link TabbedBarterEventData} at qty 1 and route to {@link #handleTrade}.
     */
    private void handleDevilsDealsEvent(@Nonnull Store<EntityStore> store,
                                        @Nonnull DungeonFrameworkTabbedBarterShopAsset.TabConfig[] tabs,
                                        @Nonnull TabbedBarterEventData data) {
        // Select and purchase events from a tab that is no longer active are ignored.
        if (data.getTabIndex() != activeTab) return;
        BarterShopAsset shopAsset = BarterShopAsset.getAssetMap().getAsset(tabs[activeTab].shopId);
        if (shopAsset == null) return;

        WorldTimeResource timeResource = store.getResource(WorldTimeResource.getResourceType());
        Instant gameTime = timeResource.getGameTime();
        // Trades are resolved against the current game time so that card indices are checked
        // against the live list.
        BarterTrade[] trades = BarterShopState.get().getResolvedTrades(shopAsset, gameTime);

        String action = data.getAction();
        if (TabbedBarterEventData.ACTION_SELECT.equals(action)) {
            int newSel = data.getTradeIndex();
            // An out-of-range card or a click on the already selected one sends no update.
            if (newSel < 0 || newSel >= trades.length || newSel == selectedDealIndex) return;
            selectedDealIndex = newSel;

            Ref<EntityStore> playerEntityRef = this.playerRef.getReference();
            CombinedItemContainer playerInv = playerEntityRef != null
                    ? InventoryComponent.getCombined(store, playerEntityRef, InventoryComponent.HOTBAR_FIRST)
                    : null;
            UICommandBuilder cb = new UICommandBuilder();
            // Only the panel is re-rendered; the cards, their bindings and the coin count stay as
            // they are.
            renderDevilsDealsPanel(cb, trades, playerInv);
            sendUpdate(cb, new UIEventBuilder(), false);
            return;
        }

        if (TabbedBarterEventData.ACTION_PURCHASE.equals(action)) {
            // The purchase target is the server-side selection, so the client can't choose an
            // index the panel isn't showing.
            int sel = selectedDealIndex;
            if (sel < 0 || sel >= trades.length) return;

            // Synthesize a Purchase event and route through the standard trade path. handleTrade re-checks
            // tabIndex == activeTab and clamps qty by stock/inputs.
            TabbedBarterEventData synth = new TabbedBarterEventData();
            // The fields are set directly and shiftHeld keeps its false default, so getQuantity
            // returns 1.
            synth.tabIndex = activeTab;
            synth.tradeIndex = sel;
            synth.quantity = 1;
            // handleTrade sees the Devil's Deals layout on the active tab and finishes with
            // updateDevilsDealsAfterTrade.
            handleTrade(store, tabs, synth);
        }
    }

    /**
     * After a purchase: re-render the card selection, the detail panel and the coin balance.
     * Doesn't touch eventBuilder bindings.
     */
    private void updateDevilsDealsAfterTrade(@Nonnull Store<EntityStore> store, @Nonnull BarterShopAsset shopAsset) {
        // Trades are resolved after executeTrade has run, so the panel's affordability reflects
        // the new inventory.
        WorldTimeResource timeResource = store.getResource(WorldTimeResource.getResourceType());
        Instant gameTime = timeResource.getGameTime();
        BarterShopState barterState = BarterShopState.get();
        BarterTrade[] trades = barterState.getResolvedTrades(shopAsset, gameTime);

        Ref<EntityStore> playerEntityRef = this.playerRef.getReference();
        CombinedItemContainer playerInv = playerEntityRef != null
                ? InventoryComponent.getCombined(store, playerEntityRef, InventoryComponent.HOTBAR_FIRST)
                : null;

        // One builder carries both the coin count and the panel so that they arrive in a single
        // update.
        UICommandBuilder cb = new UICommandBuilder();
        int coinCount = playerInv != null ? countItemsInContainer(playerInv, CURRENCY_ITEM_ID) : 0;
        cb.set("#CoinCount.Text", String.valueOf(coinCount));
        // The panel render also re-clamps the selection and refreshes the card highlights, the
        // purchase buttons and the reward rows.
        renderDevilsDealsPanel(cb, trades, playerInv);
        sendUpdate(cb, new UIEventBuilder(), false);
    }

    // ---------- Devil's Deals helpers ----------

    /** Maps {@code DevilsDeal_X} → {@code DevilsDeal_Rewards_X}. Empty string if prefix mismatch. */
    @Nonnull
    private static String dealItemIdToRewardsListId(@Nonnull String dealItemId) {
        // For example "DevilsDeal_Fire" gives "DevilsDeal_Rewards_Fire", while an id without the
        // prefix gives an empty string.
        if (!dealItemId.startsWith(DEAL_ITEM_PREFIX)) return "";
        return DEAL_REWARDS_PREFIX + dealItemId.substring(DEAL_ITEM_PREFIX.length());
    }

    @Nonnull
    private static String formatQty(int min, int max) {
        // For example (2, 2) gives "2" and (1, 3) gives "1-3".
        return min == max ? String.valueOf(min) : min + "-" + max;
    }

    @Nonnull
    private static String formatPercent(double probability) {
        // For example, 0.125 becomes 12.5 and shows "12.5%", and 0.05 becomes 5.0 and shows
        // "5.00%".
        double pct = probability * 100.0;
        // Threshold at 99.95% so chances like 99.99% show as "100%" instead of "100.0%".
        if (pct >= 99.95) return "100%";
        // One decimal from 10% up, two decimals below.
        if (pct >= 10.0) return String.format(Locale.ROOT, "%.1f%%", pct);
        // Locale.ROOT keeps '.' as the decimal separator whatever the server's default locale is.
        return String.format(Locale.ROOT, "%.2f%%", pct);
    }

    @Nonnull
    private String getSafeItemId(@Nonnull String itemId) {
        // Ids that ItemModule doesn't know are replaced with "Unknown" before they are sent to
        // item slots.
        return ItemModule.exists(itemId) ? itemId : "Unknown";
    }

    private int countItemsInContainer(@Nonnull ItemContainer container, @Nonnull String itemId) {
        // Stacks are matched by exact item id, and the returned total is used as the held quantity
        // by every caller here.
        return container.countItemStacks(stack -> itemId.equals(stack.getItemId()));
    }

    private void removeItemsFromContainer(@Nonnull ItemContainer container, @Nonnull String itemId, int amount) {
        // The whole amount is requested as one stack and the result is not inspected; handleTrade
        // has already counted enough beforehand.
        container.removeItemStack(new ItemStack(itemId, amount));
    }

    /** A trade is valid only if its output and every input item exist. */
    private boolean isTradeValid(@Nonnull BarterTrade trade) {
        // The output is checked first, then each input, and the first missing item stops the
        // check.
        if (!ItemModule.exists(trade.getOutput().getItemId())) return false;
        for (BarterItemStack input : trade.getInput()) {
            if (!ItemModule.exists(input.getItemId())) return false;
        }
        return true;
    }

    /** Data event emitted by {@link TabbedBarterPage}'s event bindings. */
    public static class TabbedBarterEventData {
        /** Action values used by the Devil's Deals custom layout. Default tabs leave {@code action} empty. */
        public static final String ACTION_SELECT = "Select";
        public static final String ACTION_PURCHASE = "Purchase";

        /**
         * Defaults apply when a key is absent: quantity 1, no shift, indices -1, empty action and
         * no selected tab.
         */
        private int quantity = 1;
        private boolean shiftHeld = false;
        private int tabIndex = -1;
        private int tradeIndex = -1;
        @Nonnull private String action = "";
        @Nullable private String selectedTabId = null;

        public int getTabIndex() { return tabIndex; }
        public int getTradeIndex() { return tradeIndex; }
        @Nonnull public String getAction() { return action; }
        @Nullable public String getSelectedTabId() { return selectedTabId; }
        /**
         * Any SelectedTab value marks a tab switch, even one that doesn't parse, and
         * handleDataEvent then returns without trading.
         */
        public boolean isTabSwitch() { return selectedTabId != null; }
        /**
         * Only a non-negative TradeIndex counts as a trade, so the tab bar binding and Devil's
         * Deals purchases (both -1) never match.
         */
        public boolean isTradeAction() { return tradeIndex >= 0; }
        /** Shift held bumps to a bulk qty of 10; otherwise the data-bound qty. */
        public int getQuantity() { return shiftHeld ? 10 : quantity; }

        /**
         * Indices and quantity travel as strings and are parsed with Integer.parseInt, so
         * non-numeric text throws while decoding. The third KeyedCodec argument true marks
         * ShiftHeld, SelectedTab and Action as optional keys, and an empty action is encoded as
         * null.
         */
        @Nonnull
        public static final BuilderCodec<TabbedBarterEventData> CODEC = BuilderCodec.builder(TabbedBarterEventData.class, TabbedBarterEventData::new)
                .append(new KeyedCodec<>("TabIndex", Codec.STRING),
                        (o, s) -> o.tabIndex = Integer.parseInt(s),
                        o -> String.valueOf(o.tabIndex)).add()
                .append(new KeyedCodec<>("TradeIndex", Codec.STRING),
                        (o, s) -> o.tradeIndex = Integer.parseInt(s),
                        o -> String.valueOf(o.tradeIndex)).add()
                .append(new KeyedCodec<>("Quantity", Codec.STRING),
                        (o, s) -> o.quantity = Integer.parseInt(s),
                        o -> String.valueOf(o.quantity)).add()
                .append(new KeyedCodec<>("ShiftHeld", Codec.BOOLEAN, true),
                        (o, b) -> { if (b != null) o.shiftHeld = b; },
                        o -> o.shiftHeld).add()
                .append(new KeyedCodec<>("SelectedTab", Codec.STRING, true),
                        (o, s) -> { if (o.selectedTabId == null) o.selectedTabId = s; },
                        o -> o.selectedTabId).add()
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (o, s) -> { if (s != null) o.action = s; },
                        o -> o.action.isEmpty() ? null : o.action).add().build();
    }
}
