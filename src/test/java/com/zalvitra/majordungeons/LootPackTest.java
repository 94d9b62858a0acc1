/*
 * Checks the LootPack interaction by giving a pack to a new player in world pack-town, using it
 * and comparing the sound and notification lines printed for that player. shown() keeps only those
 * two kinds of lines for one name, in printed order, so each expected list also fixes the order of
 * sounds and notifications.
 */
package com.zalvitra.majordungeons;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** O8: the "LootPack" interaction. */
class LootPackTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    private static List<String> shown(List<String> printed, String who) {
        // The player's name sits inside the brackets, so lines printed for other players are
        // dropped.
        return printed.stream().filter(line -> line.startsWith("  [sound " + who + "]") || line.startsWith("  [notification " + who + "]")).toList();
    }

    @Test
    void openingConsumesOnePackPlaysItsSoundsAndGivesOrDropsTheLoot() {
        List<String> out = TestHost.run("!as Opener", "!world pack-town", "!give Test_LootPack", "!give Test_Objective_Stone 44",
                "!use Test_LootPack", "!tick 1", "!look");

        assertEquals(List.of("  [sound Opener] SFX_Test_LootPack_Open", "  [sound Opener] SFX_DevilCard_Reveal_Ultra",
                "  [notification Opener] server.items.Test_LootPack_Card_Ultra.name (1x Test_LootPack_Card_Ultra)",
                "  [notification Opener] server.items.Test_Objective_Token.name (25x Test_Objective_Token)"), shown(out, "Opener"));
        // The card goes to slot 0, ahead of the stones, while the 25 tokens lie on the ground as a
        // "#N item" entity.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("    hotbar [0:1x Test_LootPack_Card_Ultra, 1:1x Test_Objective_Stone")));
        assertTrue(out.stream().anyMatch(line -> line.matches("    #\\d+ item 25x Test_Objective_Token at .*")));
    }

    @Test
    void withNoPackLeftToConsumeOnlyTheErrorSoundPlays() {
        // The chain opens the pack twice; the second time none is left.
        List<String> out = TestHost.run("!as Twice", "!world pack-town", "!give Test_LootPack_Double", "!use Test_LootPack_Double", "!look");

        assertEquals(List.of("  [sound Twice] SFX_BoosterPack_Open",
                "  [notification Twice] server.items.Test_Objective_Token.name (25x Test_Objective_Token)",
                "  [sound Twice] SFX_Creative_Play_Error"), shown(out, "Twice"));
        // The 25 tokens from the one opening that found a pack end up split into stacks of 10, 10
        // and 5.
        assertTrue(out.contains("    hotbar [0:10x Test_Objective_Token, 1:10x Test_Objective_Token, 2:5x Test_Objective_Token]"));
    }
}
