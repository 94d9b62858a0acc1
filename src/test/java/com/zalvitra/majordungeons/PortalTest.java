/*
 * Covers the portal device page, the overlay particles near active devices and the block left at
 * an instance's spawn, all through host scripts. enterAs has a separate player place the device in
 * "default", then creates the named player, gives the key and uses the device, so the extra lines
 * act on a page that is already open. actingWorld reads the world name from the first "!look"
 * line, and particles keeps only particle lines so that a quiet stretch of ticks compares equal to
 * "". The entered instance is checked through the framework API's mode lookup or through the block
 * at its spawn 0 64 0.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.api.DungeonFrameworkAPIProvider;
import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.server.core.universe.Universe;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * M11-M13: the "PortalDevice" page of a framework portal, the overlay particles at its device and the
 * spawn return portal removal. Each test uses its own device position and players, starting in "default".
 */
class PortalTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    /** Runs {@code lines} as a new player {@code name} of "default" holding {@code key}, after a device at x 0 z. */
    private static List<String> enterAs(String name, int x, String device, String key, String... lines) {
        // The device is placed before the named player exists, so that player never starts the
        // world's setup.
        List<String> all = new ArrayList<>(List.of("!as Tester", "!world default", "!block " + x + " 64 0 " + device,
                "!as " + name, "!give " + key, "!useblock " + x + " 64 0"));
        all.addAll(List.of(lines));
        return TestHost.run(all.toArray(String[]::new));
    }

    /** The world the acting player is in. */
    private static String actingWorld() {
        String look = TestHost.run("!look").get(0);
        // Takes the text between "in '" and "' at", so "... in 'default' at ..." yields "default".
        return look.substring(look.indexOf("in '") + 4, look.indexOf("' at"));
    }

    private static String particles(List<String> printed) {
        // Joins the particle lines with newlines; the result is "" when there are none.
        return String.join("\n", printed.stream().filter(l -> l.contains("SpawnParticleSystem")).toList());
    }

    @Test
    void m11_thePageOffersTheModesAndEntersTheChosenOne() {
        List<String> page = enterAs("Ann", 100, "Test_Portal_Device", "Test_Portal_Key");
        String text = String.join("\n", page);
        assertTrue(text.contains("[page Ann open] DungeonPortalPageSupplier$Page"), text);
        // The Hard mode is row 1 and is coloured red.
        assertTrue(text.contains("#ModeList[1] #Label.TextSpans = Hard\n      set #ModeList[1] #Label.Style.TextColor = #FF4040"), text);
        assertTrue(text.contains("#ModeList[2] #Label.TextSpans = Collapse"), text);
        // The key's limits (900 s + the type's 90 s extra, 3 entries) until a mode overrides them.
        assertTrue(text.contains("Time limit: 16 min") && text.contains("Exit portal: present") && text.contains("{count=3}"), text);

        // Choosing a mode through a page event marks its row as selected.
        String hard = String.join("\n", TestHost.run("!event {\"Mode\":\"Hard\"}"));
        assertTrue(hard.contains("#ModeList[1] #Selected.Visible = true"), hard);
        // Hard overrides the key's time and entry count and adds its own rules.
        for (String line : List.of("Time limit: 6 min", "PvP: on", "On death: all items dropped",
                "Death sends you out of the dungeon", "Exit portal: present", "{count=2}")) {
            assertTrue(hard.contains(line), line + " in " + hard);
        }

        TestHost.run("!event {\"Action\":\"Enter\"}");
        String world = actingWorld();
        // The entered world is an instance named after the dungeon type plus a suffix.
        assertTrue(world.startsWith("instance-Test_Portal_Dungeon-"), world);
        // The instance records the chosen mode.
        assertEquals("Hard", DungeonFrameworkAPIProvider.get().getDungeonMode(world));
    }

    @Test
    void aModeTheInstanceLacksIsIgnoredAndAnotherPortalKeepsTheHostsPage() {
        List<String> page = enterAs("Bob", 110, "Test_Portal_Device", "Test_Portal_Key", "!event {\"Mode\":\"Nightmare\"}",
                "!event {\"Action\":\"Enter\"}");
        // A mode the instance lacks causes no page update, and entering falls back to Default.
        assertFalse(page.stream().anyMatch(l -> l.contains("[page Bob update]")), String.join("\n", page));
        assertEquals("Default", DungeonFrameworkAPIProvider.get().getDungeonMode(actingWorld()));

        // A key of a plain portal type opens the host's own device page, not this page.
        String host = String.join("\n", enterAs("Cid", 120, "Test_Portal_Device", "Test_Portal_Plain_Key",
                "!event {\"Action\":\"Enter\"}"));
        assertTrue(host.contains("[page Cid open] PortalDevicePage\n      set #PortalType.Text = Test_Portal_Plain"), host);
        assertTrue(actingWorld().startsWith("instance-Test_Portal_Plain-"));
    }

    @Test
    void m12_particlesShowNearTheDeviceUntilItIsBroken() {
        // One watcher stands 10 blocks from the device at 200 64 0 and another 200 blocks away.
        TestHost.run("!as Tester", "!world default", "!as Dee", "!pos 200 64 10", "!as Far", "!pos 200 64 200");
        enterAs("Eve", 200, "Test_Portal_Device", "Test_Portal_Key", "!event {\"Mode\":\"Hard\"}", "!event {\"Action\":\"Enter\"}");

        // Thirty ticks leave time for the particles to be sent.
        String shown = particles(TestHost.run("!tick 30"));
        // The tint appears at the device centre raised by two blocks: 200.5, 66, 0.5.
        assertTrue(shown.contains("[SpawnParticleSystem Dee] SpawnParticleSystem[particleSystemId=Test_Portal_Tint, position=( 2.005E+2  6.600E+1  5.000E-1)"), shown);
        assertTrue(shown.contains("color=Color[r=-1, g=64, b=64]"), shown);
        assertTrue(shown.contains("[SpawnParticleSystem Dee] SpawnParticleSystem[particleSystemId=Test_Portal_Glow"), shown);
        // The far player receives nothing.
        assertFalse(shown.contains("Far"), shown);

        // Replacing the device with Empty stops the particles.
        TestHost.run("!as Dee", "!block 200 64 0 Empty");
        assertEquals("", particles(TestHost.run("!tick 30")));
    }

    @Test
    void closingTheWorldEndsTheParticlesAndAnOffDeviceShowsNone() {
        TestHost.run("!as Tester", "!world default", "!as Fay", "!pos 300 64 10");
        enterAs("Gus", 300, "Test_Portal_Device", "Test_Portal_Key", "!event {\"Action\":\"Enter\"}");
        String world = actingWorld();
        // A second instance is entered through a device of the off type at x 310.
        enterAs("Hal", 310, "Test_Portal_Device_Off", "Test_Portal_Key", "!event {\"Action\":\"Enter\"}");

        // The Default mode has no colour, so only the white layer shows, and only at the device that is on.
        String shown = particles(TestHost.run("!tick 30"));
        assertTrue(shown.contains("[SpawnParticleSystem Fay] SpawnParticleSystem[particleSystemId=Test_Portal_Glow, position=( 3.005E+2"), shown);
        // Neither a tint nor anything at the off device's x 310.5 is sent.
        assertFalse(shown.contains("Test_Portal_Tint") || shown.contains("3.105E+2"), shown);

        // Closing the first instance world also stops its particles.
        TestHost.run("!close " + world);
        assertEquals("", particles(TestHost.run("!tick 30")));
    }

    @Test
    void m13_aModeWithoutTheExitPortalClearsTheReturnPortalAtTheSpawn() {
        enterAs("Ida", 400, "Test_Portal_Device", "Test_Portal_Key", "!event {\"Mode\":\"Collapse\"}", "!event {\"Action\":\"Enter\"}");
        var world = Universe.get().getWorld(actingWorld());
        // Collapse leaves the spawn block in the instance empty.
        assertEquals("Empty", BlockSectionUtil.getBlockType(world, 0, 64, 0).getId());

        // A portal type's spawn override is the block placed there, and the one cleared.
        enterAs("Ike", 420, "Test_Portal_Device", "Test_Portal_Override_Key", "!event {\"Mode\":\"Collapse\"}", "!event {\"Action\":\"Enter\"}");
        assertEquals("Empty", BlockSectionUtil.getBlockType(Universe.get().getWorld(actingWorld()), 0, 64, 0).getId());
    }

    @Test
    void otherModesKeepTheReturnPortal() {
        enterAs("Jo", 410, "Test_Portal_Device", "Test_Portal_Key", "!event {\"Mode\":\"Hard\"}", "!event {\"Action\":\"Enter\"}");
        var world = Universe.get().getWorld(actingWorld());
        // Hard keeps the device block at the spawn as the way back.
        assertEquals("Test_Portal_Device", BlockSectionUtil.getBlockType(world, 0, 64, 0).getId());

        enterAs("Jon", 430, "Test_Portal_Device", "Test_Portal_Override_Key", "!event {\"Mode\":\"Hard\"}", "!event {\"Action\":\"Enter\"}");
        // With the override key, the block kept at the spawn is the override's block.
        assertEquals("Test_Portal_Return", BlockSectionUtil.getBlockType(Universe.get().getWorld(actingWorld()), 0, 64, 0).getId());
    }
}
