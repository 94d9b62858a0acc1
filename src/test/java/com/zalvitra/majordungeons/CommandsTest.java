/*
 * Types the mod's modifiers and debug commands through TestHost as chat lines and compares the
 * exact reply lines, both in the default world and in dungeon worlds. The mode tests read state
 * back with mode-get. The moon test reads the world's time resource directly, and the block test
 * places blocks with script lines before it inspects them. Each test enters the world it needs
 * before it types anything.
 */
package com.zalvitra.majordungeons;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.World;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** K3-K7: the modifiers and debug commands, typed as a player would, in and out of dungeon worlds. */
class CommandsTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void modeSetsAndReadsBackOnlyInADungeonWithAKnownMode() {
        TestHost.enter("default");
        // Outside an instance world the mode cannot be set, but mode-get still answers and reports
        // Default.
        assertEquals(List.of("Not currently in an instance world"), TestHost.type("md modifiers mode Hard"));
        assertEquals(List.of("Active mode for default is Default"), TestHost.type("md modifiers mode-get"));

        String dungeon = TestHost.dungeonWorldName();
        TestHost.enter(dungeon);
        // An unknown mode name is refused, and the next line shows the mode is still Default.
        assertEquals(List.of("Mode 'Nope' does not exist for instance 'Test_Dungeon'"), TestHost.type("md modifiers mode Nope"));
        assertEquals(List.of("Active mode for " + dungeon + " is Default"), TestHost.type("md modifiers mode-get"));
        // This line uses the long command name, majordungeons, and reaches the same command as md.
        assertEquals(List.of("Mode for " + dungeon + " set to Hard"), TestHost.type("majordungeons modifiers mode Hard"));
        assertEquals(List.of("Active mode for " + dungeon + " is Hard"), TestHost.type("md modifiers mode-get"));
    }

    @Test
    void premodeIsTakenByTheNextWorldOfThatInstanceOnly() {
        // The premode arguments are checked in order: the instance must be tracked first, then the
        // mode must exist for it.
        assertEquals(List.of("Instance 'Nope' is not tracked by the framework"), TestHost.type("md modifiers premode Nope Hard"));
        assertEquals(List.of("Mode 'Nope' does not exist for instance 'Test_Dungeon'"), TestHost.type("md modifiers premode Test_Dungeon Nope"));
        assertEquals(List.of("Pending mode for next 'Test_Dungeon' entry set to Hard"), TestHost.type("md modifiers premode Test_Dungeon Hard"));

        String first = TestHost.dungeonWorldName();
        TestHost.enter(first);
        assertEquals(List.of("Active mode for " + first + " is Hard"), TestHost.type("md modifiers mode-get"));
        String second = TestHost.dungeonWorldName();
        TestHost.enter(second);
        // A later world of the same instance is back to Default, so one pending mode serves only
        // one entry.
        assertEquals(List.of("Active mode for " + second + " is Default"), TestHost.type("md modifiers mode-get"));
    }

    @Test
    void moonSetsTheDayAndHourWithinTheWorldsPhaseCount() {
        World world = TestHost.enter("default");
        WorldTimeResource time = world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType());

        // The reply names hour 22 and night, and the asserts below read the same values back from
        // WorldTimeResource.
        assertEquals(List.of("Moon set to phase 2, time advanced to hour 22 (night)"), TestHost.type("md debug moon 2"));
        assertEquals(2, time.getMoonPhase());
        assertEquals(22, time.getCurrentHour());
        // Read as a UTC date, the game time lands on day 3 of the year for phase 2, so the command
        // moves the calendar day as well as the hour.
        assertEquals(3, java.time.LocalDateTime.ofInstant(time.getGameTime(), java.time.ZoneOffset.UTC).getDayOfYear());

        // The test pack's default gameplay config has 3 moon phases: 4 passes the validator, not the world's count.
        assertEquals(List.of("Phase must be between 0 and 2 (got 4)"), TestHost.type("md debug moon 4"));
        // Phase 5 fails a different check, whose message names the range 0 to 4, so only the start
        // of the first reply line is compared.
        assertTrue(TestHost.type("md debug moon 5").getFirst().startsWith("phase must be between 0 and 4, was 5."));
        assertEquals(2, time.getMoonPhase());
    }

    @Test
    void blockDumpsSingleCellsAndEveryCellOfAWideHitboxFromAnyOfThem() {
        TestHost.enter("default");
        // The player stands at 11 64 10, on the table's second column, and the relative address
        // below depends on that position.
        TestHost.run("!block 4 64 4 Test_Config_Stone", "!block 10 64 10 Test_Config_Table", "!pos 11 64 10");

        assertEquals(List.of(
                "[block-inspect] @(4,64,4) block=Test_Config_Stone hitboxType=Full interactionHitboxType=null protrudes=false filler=0 rotIdx=0",
                "[block-inspect] single-cell hitbox, nothing more to inspect"), TestHost.type("md debug block 4 64 4"));
        // An empty cell still gets a header line, and only that first line is compared.
        assertEquals("[block-inspect] @(20,64,20) block=Empty hitboxType=null interactionHitboxType=null protrudes=false filler=0 rotIdx=0",
                TestHost.type("md debug block 20 64 20").getFirst());

        List<String> canonical = TestHost.type("md debug block 10 64 10");
        // The filler above the player's feet, named relatively, leads back to the same canonical cell.
        List<String> filler = TestHost.type("md debug block ~ ~1 ~");
        // From 11 64 10, the address ~ ~1 ~ resolves to 11 65 10, the off(1,1,0) cell, and the
        // snap is reported on the second line.
        assertEquals("[block-inspect] target was a FILLER, snapping to canonical @(10,64,10)", filler.get(1));
        // Past the extra snap line the two dumps match line for line, so the filler output from
        // index 2 equals the canonical output from index 1.
        assertEquals(canonical.subList(1, canonical.size()), filler.subList(2, filler.size()));
        int table = BlockType.getAssetMap().getIndex("Test_Config_Table");
        // The box from (0,0,0) to (2,2,1) is 2 by 2 by 1, which gives the four cells listed, each
        // with the table's index from the BlockType asset map.
        assertEquals(List.of(
                "[block-inspect] hitbox bbox(rotated)=(0,0,0)..(2,2,1)",
                "  (10,64,10) off(0,0,0) id=" + table + " rot=0 filler=0 CANONICAL",
                "  (10,65,10) off(0,1,0) id=" + table + " rot=0 filler=1024 FILLER fx=0 fy=1 fz=0",
                "  (11,64,10) off(1,0,0) id=" + table + " rot=0 filler=1 FILLER fx=1 fy=0 fz=0",
                "  (11,65,10) off(1,1,0) id=" + table + " rot=0 filler=1025 FILLER fx=1 fy=1 fz=0",
                "[block-inspect] 4 / 4 hitbox cells present (canonical+fillers of Test_Config_Table)"),
                canonical.subList(1, canonical.size()));

        // A cell of the hitbox taken by another block counts as missing.
        TestHost.run("!block 11 65 10 Test_Config_Stone");
        // Stone now fills the off(1,1,0) cell, so that row reads OTHER and the count drops to 3 of
        // 4.
        List<String> broken = TestHost.type("md debug block 10 64 10");
        assertTrue(broken.contains("  (11,65,10) off(1,1,0) id=" + BlockType.getAssetMap().getIndex("Test_Config_Stone")
                + " rot=0 filler=0 OTHER Test_Config_Stone"), broken.toString());
        assertEquals("[block-inspect] 3 / 4 hitbox cells present (canonical+fillers of Test_Config_Table)", broken.getLast());
    }
}
