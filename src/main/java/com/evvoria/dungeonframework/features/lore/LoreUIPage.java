package com.evvoria.dungeonframework.features.lore;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Two-panel Lore UI page.
 *
 * Left panel: scrollable sidebar listing all discovered series as headers
 * with their chapters as entries. Unlocked chapters are clickable; locked
 * chapters are shown as disabled entries with their chapter number.
 *
 * Right panel: shows the selected chapter's full text.
 *
 * Selection is tracked via {@link #selectedPageId} (instance field),
 * which holds mutable UI state.
 */
public class LoreUIPage extends InteractiveCustomUIPage<LoreUIPage.UIEventData> {

    private static final String PAGE_LAYOUT =
            "Pages/DungeonFramework/Lore/LoreUIPage.ui";

    private static final String SIDEBAR_ROW =
            "Pages/DungeonFramework/Lore/LoreSidebarRow.ui";

    @Nonnull
    private final DiscoveredLoreData loreData;

    /**
     * The page ID currently shown in the right panel. Null means nothing
     * selected. Holds mutable UI view-state.
     */
    @Nullable
    private String selectedPageId = null;

    public LoreUIPage(@Nonnull PlayerRef playerRef,
                      @Nonnull DiscoveredLoreData loreData) {
        super(playerRef, CustomPageLifetime.CanDismiss, UIEventData.CODEC);
        this.loreData = loreData;
        // Pre-select the first unlocked chapter in the first (sorted) unlocked series.
        autoSelectFirstPage();
    }

    private void autoSelectFirstPage() {
        // Series are walked in sorted order, like the sidebar, so the pre-selected chapter is the
        // first unlocked one shown there. If nothing is unlocked, selectedPageId stays null and
        // the content panel shows the no-lore message.
        for (String seriesId : LoreRegistry.getAllSeriesIds().stream().sorted().toList()) {
            if (!loreData.getUnlockedSeriesIds().contains(seriesId)) continue;
            for (LorePage chapter : LoreRegistry.getSeriesChapters(seriesId)) {
                if (loreData.hasUnlocked(chapter.id())) {
                    selectedPageId = chapter.id();
                    return;
                }
            }
        }
    }
    
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commands,
                      @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        // The layout is appended first because the sidebar and content commands below target
        // elements it defines.
        commands.append(PAGE_LAYOUT);
        buildSidebar(commands, events);
        buildContentPanel(commands);
    }

    /**
     * Fills the sidebar with headers and chapter entries.
     *
     * Sidebar row indices are sequential across the whole scroll list.
     * Each unlocked series contributes one header row + one row per chapter,
     * locked or not.
     */
    private void buildSidebar(@Nonnull UICommandBuilder commands, @Nonnull UIEventBuilder events) {
        // Sorting keeps the row order stable between renders. Row indices, and so the event
        // bindings, depend on this order.
        List<String> orderedSeries = LoreRegistry.getAllSeriesIds().stream()
                .filter(id -> loreData.getUnlockedSeriesIds().contains(id))
                .sorted()
                .toList();

        // Clear any stale rows from previous renders before rebuilding.
        commands.clear("#SidebarScroll");

        // The row index runs across all series. For example, series of 3 and 2 chapters fill rows
        // 0 to 6: header 0, chapters 1 to 3, header 4, chapters 5 and 6.
        int row = 0;
        for (String seriesId : orderedSeries) {
            List<LorePage> chapters = LoreRegistry.getSeriesChapters(seriesId);
            // A series with no chapters still gets a header. Its raw series ID is then used as the
            // translation key.
            String seriesDisplayNameKey = chapters.isEmpty() ? seriesId : chapters.getFirst().seriesDisplayNameKey();

            // A row must be appended before writing to its index.
            commands.append("#SidebarScroll", SIDEBAR_ROW);
            writeHeaderRow(commands, row, seriesDisplayNameKey);
            row++;

            for (LorePage chapter : chapters) {
                commands.append("#SidebarScroll", SIDEBAR_ROW);
                writeChapterRow(commands, events, row, chapter,
                        loreData.hasUnlocked(chapter.id()),
                        chapter.id().equals(selectedPageId));
                row++;
            }
        }

        // Show "no lore" message only when no series has been unlocked yet.
        commands.set("#NoLoreLabel.Visible", orderedSeries.isEmpty());
    }

    /**
     * Writes a header row: series name label, no clickable button.
     */
    private void writeHeaderRow(@Nonnull UICommandBuilder commands, int row,
                                @Nonnull String seriesDisplayNameKey) {
        String sel = "#SidebarScroll[" + row + "]";
        // Headers and chapters share one row template, so each writer hides the parts it does not
        // use.
        commands.set(sel + " #RowLabel.Visible", true);
        commands.set(sel + " #RowLabel.Text", Message.translation(seriesDisplayNameKey));
        commands.set(sel + " #RowButton.Visible", false);
        commands.set(sel + " #RowSelected.Visible", false);
    }

    /**
     * Writes a chapter row. Shows a clickable button when unlocked,
     * or a disabled button labelled with the chapter number when locked.
     */
    private void writeChapterRow(@Nonnull UICommandBuilder commands,
                                 @Nonnull UIEventBuilder events,
                                 int row,
                                 @Nonnull LorePage chapter,
                                 boolean unlocked,
                                 boolean selected) {
        String sel = "#SidebarScroll[" + row + "]";
        commands.set(sel + " #RowLabel.Visible", false);
        commands.set(sel + " #RowButton.Visible", true);
        commands.set(sel + " #RowSelected.Visible", selected);

        if (unlocked) {
            commands.set(sel + " #RowButton.Text", Message.translation(chapter.chapterTitleKey()));
            // The "RowButtonClicked" key must match the key in UIEventData.CODEC, or clicks arrive
            // with a null clickedPageId.
            events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #RowButton",
                    EventData.of("RowButtonClicked", chapter.id()), false);
        } else {
            commands.set(sel + " #RowButton.Text",
                    Message.translation("DungeonFramework.ui.page.Lore.lockedChapter")
                    .param("number", Message.raw(String.valueOf(chapter.chapterNumber()))));
            // Locked rows get no event binding, so they never send a click.
            commands.set(sel + " #RowButton.Disabled", true);
        }
    }

    /**
     * Populates the right content panel based on the current selectedPageId.
     */
    private void buildContentPanel(@Nonnull UICommandBuilder commands) {
        // Null only when no unlocked chapter existed at construction and none has been clicked
        // since.
        if (selectedPageId == null) {
            showNoSelection(commands, "DungeonFramework.ui.page.Lore.noLoreContent");
            return;
        }
        LorePage page = LoreRegistry.getById(selectedPageId);
        // Unlock state is checked again on every render. An unknown or no-longer-unlocked ID shows
        // the select-chapter prompt but is not cleared.
        if (page == null || !loreData.hasUnlocked(selectedPageId)) {
            showNoSelection(commands, "DungeonFramework.ui.page.Lore.selectChapter");
            return;
        }
        commands.set("#ContentSeriesLabel.Text", Message.translation(page.seriesDisplayNameKey()));
        commands.set("#ContentChapterLabel.Text", Message.translation(page.chapterTitleKey()));
        commands.set("#ContentBodyLabel.Text", Message.translation(page.contentKey()));
        commands.set("#ContentPanel.Visible", true);
        // Every path sets both the content panel and the no-selection label, so exactly one is
        // visible.
        commands.set("#NoSelectionLabel.Visible", false);
    }

    private void showNoSelection(@Nonnull UICommandBuilder commands, @Nonnull String messageKey) {
        commands.set("#ContentPanel.Visible", false);
        commands.set("#NoSelectionLabel.Visible", true);
        commands.set("#NoSelectionLabel.Text", Message.translation(messageKey));
    }
    

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull UIEventData data) {
        super.handleDataEvent(ref, store, data);

        // Null when the payload lacks the key. The page is still rebuilt.
        if (data.clickedPageId != null) {
            LorePage page = LoreRegistry.getById(data.clickedPageId);
            // The ID comes from the client, so it must name a registered, unlocked chapter.
            // Otherwise the selection is unchanged.
            if (page != null && loreData.hasUnlocked(data.clickedPageId)) {
                // Record the user's reading choice in server-side view state
                selectedPageId = data.clickedPageId;
            }
        }
        // Both panels are rebuilt because the selected highlight moves in the sidebar.
        // buildSidebar clears the old rows first, so none are duplicated.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        buildSidebar(commandBuilder, eventBuilder);
        buildContentPanel(commandBuilder);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Event payload sent when the player clicks a chapter row (row button only —
     * series header labels carry no event binding).
     */
    public static class UIEventData {

        /**
         * Decodes the "RowButtonClicked" value bound in writeChapterRow.
         */
        public static final BuilderCodec<UIEventData> CODEC =
                BuilderCodec.builder(UIEventData.class, UIEventData::new)
                        .append(
                                new KeyedCodec<>("RowButtonClicked", Codec.STRING),
                                (e, v, i) -> e.clickedPageId = v,
                                (e, i) -> e.clickedPageId)
                        .add()
                        .build();

        @Nullable
        public String clickedPageId;
    }
}
