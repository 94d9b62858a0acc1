/*
 * Boots TestHost once before the tests, then questions the API returned by
 * DungeonFrameworkAPIProvider. The questions cover the dungeon world, two worlds that are not
 * dungeons, and the dungeon after its mode is changed by a typed command. The host and the API are
 * shared by the tests, so a mode set by one test stays in force for whatever runs after it.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.api.DungeonEnteredEvent;
import com.evvoria.dungeonframework.api.DungeonFrameworkAPI;
import com.evvoria.dungeonframework.api.DungeonFrameworkAPIProvider;
import com.evvoria.dungeonframework.api.DungeonModifiersView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** P3: the public API's answers on dungeon and other worlds, and its entered listeners. */
class ApiTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void answersForADungeonWorldAndTellsListenersOfTheEntry() {
        DungeonFrameworkAPI api = DungeonFrameworkAPIProvider.get();
        List<DungeonEnteredEvent> entered = new ArrayList<>();
        // Entries are collected into a local list, so the final equality demands exactly one
        // entered event from this one enter.
        api.addDungeonEnteredListener(entered::add);
        String dungeon = TestHost.dungeonWorldName();

        TestHost.enter(dungeon);

        assertTrue(api.isDungeonWorld(dungeon));
        assertEquals("Test_Dungeon", api.getDungeonId(dungeon));
        assertEquals("Default", api.getDungeonMode(dungeon));
        // The Default mode's health multiplier is expected to be 1.0, meaning mob health is left
        // unchanged.
        assertEquals(1.0, api.getActiveModifiers(dungeon).mobHealthMultiplier());
        // The event must carry the player's UUID, the world name, the dungeon id and the mode, in
        // that order.
        assertEquals(List.of(new DungeonEnteredEvent(TestHost.player.getUuid(), dungeon, "Test_Dungeon", "Default")), entered);
    }

    @Test
    void otherWorldsAreNotDungeons() {
        DungeonFrameworkAPI api = DungeonFrameworkAPIProvider.get();
        // An instance-style name counts only when an instance config exists for its id.
        String unknown = "instance-Unknown_Dungeon-" + java.util.UUID.randomUUID();
        // The random UUID suffix makes the second name new on every run.
        for (String world : List.of("default", unknown)) {
            assertFalse(api.isDungeonWorld(world));
            assertNull(api.getDungeonId(world));
            assertNull(api.getDungeonMode(world));
            assertNull(api.getActiveModifiers(world));
        }
    }

    @Test
    void modeAndModifiersFollowTheModeSetInTheWorld() {
        DungeonFrameworkAPI api = DungeonFrameworkAPIProvider.get();
        String dungeon = TestHost.dungeonWorldName();
        TestHost.enter(dungeon);

        // Typed while inside the dungeon, so the mode change applies to that world. The view is
        // fetched only afterwards.
        TestHost.type("md modifiers mode Hard");

        DungeonModifiersView view = api.getActiveModifiers(dungeon);
        assertEquals("Hard", api.getDungeonMode(dungeon));
        // Hard doubles mob health, 2.0 against Default's 1.0, and switches pvp on.
        assertEquals(2.0, view.mobHealthMultiplier());
        assertEquals(Boolean.TRUE, view.pvpEnabled());
    }
}
