/*
 * Scripts the shared test host with chat-style commands and checks the chat and UI lines it prints
 * for lore items and the lore book. The registry checks read static lookups directly and rely on
 * content loaded by the one boot before the tests. In the book test, the runs share one acting
 * player and build on each other: the book is opened before any unlock, then after one chapter is
 * unlocked, then a locked chapter is clicked, then the book is opened again after the second
 * unlock.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.features.lore.LoreRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** M3-M5: lore pages discovered and unlocked from items, and the lore book that shows them. Each test reads as its own player. */
class LoreTest {

    /**
     * Boots the shared host before this class's tests; the registry lookups and every item used
     * below depend on the content it loads.
     */
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void discoverLoreUnlocksAChapterOnceThenSaysItIsKnown() {
        // The second use of the same item must report the chapter as known instead of discovering
        // it again, so exactly two chat lines are expected.
        List<String> out = TestHost.run("!as Finder", "!give Test_Lore_Page", "!use Test_Lore_Page", "!use Test_Lore_Page");

        assertEquals(List.of("You discovered test.chapter of test.series.", "You already know test.chapter of test.series."),
                chat(out));
    }

    @Test
    void unlockUnlocksItsChapterOnceThenSaysItIsKnown() {
        // The same two-step check for the unlock item, which names the second chapter of the same
        // series.
        List<String> out = TestHost.run("!as Locksmith", "!give Test_Lore_Unlock", "!use Test_Lore_Unlock", "!use Test_Lore_Unlock");

        assertEquals(List.of("You discovered test.chapter2 of test.series.", "You already know test.chapter2 of test.series."),
                chat(out));
    }

    @Test
    void theRegistryIsFilledAtStartAndUnknownPagesOrMissingSeriesFail() {
        // Both chapters are registered before anyone used their items; a page without its display keys is not.
        assertNotNull(LoreRegistry.getById("test_series_2"));
        // An id that is not registered makes getById return null rather than throw.
        assertNull(LoreRegistry.getById("test_series_9"));
        // Comparing with a List makes the order part of the check: the chapters of a series come
        // back as _1 then _2.
        assertEquals(List.of("test_series_1", "test_series_2"), LoreRegistry.getSeriesChapters("test_series").stream().map(p -> p.id()).toList());

        // Both items are used, but only one chat line is expected: the torn item reports its
        // unregistered page, and the blank item adds no chat line.
        List<String> out = TestHost.run("!as Stranger", "!give Test_Lore_Torn", "!give Test_Lore_Blank", "!use Test_Lore_Torn", "!use Test_Lore_Blank");

        assertEquals(List.of("Unknown lore page: test_series_9"), chat(out));
    }

    @Test
    void theBookListsUnlockedSeriesWithLockedChaptersAndShowsAClickedChapter() {
        // The page and unlock items are given here so that later runs by the same player can use
        // them without another give.
        List<String> empty = TestHost.run("!as Reader", "!give Test_Lore_Book", "!give Test_Lore_Page", "!give Test_Lore_Unlock", "!use Test_Lore_Book");
        assertTrue(empty.contains("      set #NoSelectionLabel.Text = You have not discovered any lore yet."), String.join("\n", empty));

        // After one unlock, row 0 is the series label, row 1 the unlocked chapter, and row 2 the
        // locked chapter as a disabled button with a placeholder title; the body shows the
        // unlocked chapter's content.
        List<String> book = TestHost.run("!use Test_Lore_Page", "!use Test_Lore_Book");
        assertTrue(book.containsAll(List.of(
                "      set #SidebarScroll[0] #RowLabel.Text = test.series",
                "      set #SidebarScroll[1] #RowButton.Text = test.chapter",
                "      set #SidebarScroll[2] #RowButton.Text = Chapter 2 (locked)",
                "      set #SidebarScroll[2] #RowButton.Disabled = true",
                "      set #ContentBodyLabel.Text = test.content")), String.join("\n", book));
        // The other registered series has nothing unlocked, so it is not listed.
        assertFalse(book.stream().anyMatch(line -> line.contains("#SidebarScroll[3]") || line.contains("test.other")), String.join("\n", book));

        // A locked chapter's id sent by the client does not change the reading panel.
        List<String> locked = TestHost.run("!event {\"RowButtonClicked\":\"test_series_2\"}");
        // The body still holds the first chapter's text after the click on the locked id.
        assertTrue(locked.contains("      set #ContentBodyLabel.Text = test.content"), String.join("\n", locked));

        List<String> read = TestHost.run("!use Test_Lore_Unlock", "!use Test_Lore_Book", "!event {\"RowButtonClicked\":\"test_series_2\"}");
        // The checks are limited to lines after the update header, so lines printed by the book
        // opening earlier in the same run cannot satisfy them; if the header is missing, indexOf
        // gives -1 and subList throws.
        List<String> update = read.subList(read.indexOf("  [page Reader update] LoreUIPage"), read.size());
        assertTrue(update.containsAll(List.of(
                "      set #SidebarScroll[2] #RowButton.Text = test.chapter2",
                "      set #SidebarScroll[2] #RowSelected.Visible = true",
                "      set #ContentChapterLabel.Text = test.chapter2",
                "      set #ContentBodyLabel.Text = test.content2")), String.join("\n", update));
        // Once its chapter is unlocked, row 2 is no longer disabled in the update.
        assertFalse(update.contains("      set #SidebarScroll[2] #RowButton.Disabled = true"));
    }

    /**
     * Keeps only lines that start with "  [chat" and cuts through the first "] ", so a line such
     * as "  [chat X] text" becomes "text".
     */
    private static List<String> chat(List<String> out) {
        return out.stream().filter(line -> line.startsWith("  [chat")).map(line -> line.substring(line.indexOf("] ") + 2)).toList();
    }
}
