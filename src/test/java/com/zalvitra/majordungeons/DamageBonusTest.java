/*
 * Gives a player a test armor piece, spawns a dummy mob and hits it with TestHost's !hit line,
 * then reads its health with !look. Each bonus shows as a drop in health from the dummy's 1000.
 */
package com.zalvitra.majordungeons;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** M9, M10: the armor's damage-enhancement values on a player's hits: projectile hits (flat and percent), direct hits (percent). */
class DamageBonusTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void aProjectileHitGainsTheArmorsValuesForItsCauseAndAMeleeHitDoesNot() {
        int dummy = spawnDummy("!as Archer", "!give Test_Damage_Quiver armor");

        // (10 + 2) * (1 + 0.5) = 18, then 10.
        assertEquals("982.0", healthAfter(dummy, "!hit me " + dummy + " 10 Projectile"));
        assertEquals("972.0", healthAfter(dummy, "!hit me " + dummy + " 10"));
    }

    @Test
    void aMeleeHitIsScaledByTheArmorsPercentValuesForItsCauseOnly() {
        int dummy = spawnDummy("!as Brawler", "!give Test_Damage_Gauntlets armor");

        // 10 * (1 + 0.25) = 12.5; the flat +3 is no multiplier. The projectile hit has no values of its cause.
        assertEquals("987.5", healthAfter(dummy, "!hit me " + dummy + " 10"));
        assertEquals("977.5", healthAfter(dummy, "!hit me " + dummy + " 10 Projectile"));
    }

    @Test
    void negativeValuesBringAHitToNothingButNeverHeal() {
        int dummy = spawnDummy("!as Cursed", "!give Test_Damage_Cursed armor");
        // The dummy first hits itself for 100 with no armor in play, which takes it to 900.
        healthAfter(dummy, "!hit " + dummy + " " + dummy + " 100");

        // The cursed armor brings a hit of 10 to nothing for either cause, and health stays at 900
        // instead of rising.
        assertEquals("900.0", healthAfter(dummy, "!hit me " + dummy + " 10"));
        assertEquals("900.0", healthAfter(dummy, "!hit me " + dummy + " 10 Projectile"));
    }

    private static int spawnDummy(String... lines) {
        // The first two lines choose the player and give the armor, and the dummy is then spawned
        // at 2 64 2.
        List<String> out = TestHost.run(lines[0], lines[1], "!spawn Test_Damage_Dummy 2 64 2");
        String spawned = out.stream().filter(line -> line.startsWith("  [spawned] ")).findFirst().orElseThrow();
        // The spawned line starts with two spaces, so splitting on spaces gives two empty tokens
        // before "[spawned]" and puts the id at index 3.
        return Integer.parseInt(spawned.split(" ")[3]);
    }

    private static String healthAfter(int dummy, String hit) {
        List<String> out = TestHost.run(hit, "!look");
        String row = out.stream().filter(line -> line.startsWith("    #" + dummy + " ")).findFirst().orElseThrow();
        // Takes the current health, the text between " health " and the slash, and drops the max.
        return row.substring(row.indexOf(" health ") + 8, row.indexOf('/'));
    }
}
