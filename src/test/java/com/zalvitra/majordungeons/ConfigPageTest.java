/*
 * Opens the /md config page through TestHost and drives it with !event lines that carry JSON event
 * documents, the same shape the page binds to its buttons and fields. The effect of each event is
 * checked in the printed UI commands (anchors, suggestions, row indicators) or in the JSON files
 * the page saves to the data directory. When a button's action depends on what the page shows,
 * actionOf reads that action from the last print instead of building it. The mob-scaling test also
 * reads live health through !look.
 */
package com.zalvitra.majordungeons;

import com.hypixel.hytale.server.core.asset.AssetModule;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** K1-K2: /md config and its two tabs, driven by the event documents the page binds. */
class ConfigPageTest {
    /**
     * Captures the Action value of an event up to the next comma or closing brace.
     */
    private static final Pattern ACTION = Pattern.compile("Action=([^,}]*)");

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    /** The action the page bound to the button beside the row whose {@code field} reads {@code text}, in the last page print. */
    private static String actionOf(List<String> printed, String field, String text, String button) {
        // Walks the print from the end so the latest drawing of a row wins. For example, a line
        // "set #InstanceList[3] #Value.Text = *Arena*" gives the row "#InstanceList[3]", and the
        // first "on Activating #InstanceList[3] #RemoveBtn ->" line at or after it supplies the
        // action. The field and the button may be the same element, as with #SelectBtn.
        for (int i = printed.size() - 1; i >= 0; i--) {
            String line = printed.get(i).trim();
            if (!line.startsWith("set ") || !line.endsWith(" " + field + ".Text = " + text)) continue;
            String row = line.substring(4, line.indexOf(" " + field + ".Text"));
            for (int j = i; j < printed.size(); j++) {
                if (printed.get(j).trim().startsWith("on Activating " + row + " " + button + " ->")) {
                    Matcher m = ACTION.matcher(printed.get(j));
                    assertTrue(m.find());
                    return m.group(1);
                }
            }
        }
        // No matching row means the page never drew the expected value, so the test fails here and
        // shows the whole print.
        throw new AssertionError("No row reading " + text + " in " + printed);
    }

    /**
     * Builds an event that carries only an Action, which is what a button click sends.
     */
    private static String event(String action) {
        return "!event {\"Action\":\"" + action + "\"}";
    }

    /**
     * The field and the value are spliced into the JSON unescaped, so they must not contain quotes
     * or backslashes.
     */
    private static String event(String action, String field, String value) {
        return "!event {\"Action\":\"" + action + "\",\"" + field + "\":\"" + value + "\"}";
    }

    private static String savedFramework() throws Exception {
        // Reads the framework config file as last written, so the assertions see what the page
        // saved.
        return Files.readString(TestHost.dataDirectory.resolve("FrameworkConfig.json"));
    }

    @Test
    void frameworkTabSavesEachEditAndMovesOpenInstanceHuds() throws Exception {
        TestHost.enter(TestHost.dungeonWorldName());
        List<String> opened = TestHost.run("majordungeons config");
        assertTrue(opened.contains("  [page open] DungeonFrameworkConfigPage"), opened.toString());

        // Left mode pins the instance HUD panel to the left edge at 12.
        List<String> moved = TestHost.run(event("fwk.hud.mode:Left"));
        assertTrue(moved.contains("      set #CustomInstanceHUD.Anchor = Anchor{Top=90, Width=322, Height=133, Left=12}"), moved.toString());
        // Back to Auto with no objectives: the panel goes to the right at once.
        List<String> auto = TestHost.run(event("fwk.hud.mode:Auto"));
        assertTrue(auto.contains("      set #CustomInstanceHUD.Anchor = Anchor{Top=90, Width=322, Height=133, Right=12}"), auto.toString());
        assertFalse(auto.contains("      set #CustomInstanceHUD.Anchor = Anchor{Top=90, Width=322, Height=133, Left=12}"), auto.toString());
        // Each edit is saved on its own. The blacklist entry is sent with spaces around it and
        // stored trimmed, as the check for "*Arena*" in quotes shows.
        TestHost.run(event("fwk.hud.mode:Custom"), event("fwk.hud.x", "@NumValue", "40"), event("fwk.bossBar:custom"),
                event("fwk.blacklist.add", "@TextValue", " *Arena* "), event("fwk.familiars.add", "@TextValue", "*Lobby*"));
        String saved = savedFramework();
        // Mode and X are asserted side by side in the file's layout, so the custom X is written
        // right after the mode.
        assertTrue(saved.contains("\"Mode\": \"Custom\",\n    \"X\": 40"), saved);
        assertTrue(saved.contains("\"NativeBossBar\": false"), saved);
        assertTrue(saved.contains("\"*Arena*\""), saved);

        // Removing index 0 drops *Lobby* from the saved file.
        List<String> page = TestHost.run(event("fwk.familiars.remove:0"));
        assertFalse(savedFramework().contains("*Lobby*"));
        // The blacklist remove action is read from the row that shows *Arena*, not guessed as an
        // index.
        String remove = actionOf(page, "#Value", "*Arena*", "#RemoveBtn");
        TestHost.run(event(remove));
        assertFalse(savedFramework().contains("*Arena*"));
    }

    @Test
    void frameworkEditsWithUnusableValuesChangeNothing() throws Exception {
        // Y is set to 17 first so the file holds a known baseline to compare against.
        TestHost.run("md config", event("fwk.hud.y", "@NumValue", "17"));
        String before = savedFramework();

        // Each event is unusable: a non-numeric number, a blank name, an index past the end of the
        // list, a non-numeric index and an unknown tab.
        List<String> printed = TestHost.run(event("fwk.hud.y", "@NumValue", "abc"), event("fwk.blacklist.add", "@TextValue", "  "),
                event("fwk.blacklist.remove:9"), event("fwk.familiars.remove:x"), event("tab:nowhere"));

        assertEquals(before, savedFramework());
        assertTrue(before.contains("\"Y\": 17"), before);
        // A refused edit also leaves the page undrawn, so no page update line appears.
        assertFalse(printed.stream().anyMatch(line -> line.contains("[page update]")), printed.toString());
    }

    @Test
    void instancesTabSavesTheModeAndRescalesLiveMobsOfThatModeOnly() throws Exception {
        TestHost.enter(TestHost.dungeonWorldName());
        TestHost.type("md modifiers mode Hard");
        // The second word of the spawn reply is the new mob's id, which lookHealth uses.
        String mob = TestHost.run("!spawn Test_Config_Skeleton 5 64 5").getFirst().trim().split(" ")[1];
        List<String> page = TestHost.run("md config", event("tab:instances"));
        // Selecting the instance already selected redraws nothing, so the mode chips are read from either print.
        page = java.util.stream.Stream.concat(page.stream(),
                TestHost.run(event(actionOf(page, "#SelectBtn", "Test_Dungeon", "#SelectBtn"))).stream()).toList();
        // Clicking the Hard chip sends the edits below to Hard, the mode the current world runs.
        TestHost.run(event(actionOf(page, "#ModeBtn", "Hard", "#ModeBtn")));

        // The two searches feed the drop-list pickers. Matching ignores case, since the upper-case
        // CONFIG_G still finds Test_Config_Gold.
        TestHost.run(event("inst.mobHealth", "@NumValue", "3"), event("inst.partyMob", "@NumValue", "0.25"),
                event("inst.timeLimit", "@NumValue", "600"), event("inst.pvp:off"),
                event("ac.search:#DropListAddFrom", "@TextValue", "config_b"));
        List<String> suggested = TestHost.run(event("ac.search:#DropListAddTo", "@TextValue", "CONFIG_G"));
        // The print after the second search holds the suggestion lists of both fields, and each
        // list has exactly one entry.
        assertTrue(suggested.contains("      set #DropListAddFrom #Suggestions[0] #Pick.Text = Test_Config_Bones"), "suggestions");
        assertTrue(suggested.contains("      set #DropListAddTo #Suggestions[0] #Pick.Text = Test_Config_Gold"), "suggestions");
        assertFalse(suggested.stream().anyMatch(line -> line.contains("#Suggestions[1]")), "one match each");
        TestHost.run("!event {\"Action\":\"inst.drop.add\",\"@TextValue\":\"Test_Config_Bones\",\"@TextValue2\":\"Test_Config_Gold\"}",
                "!event {\"Action\":\"inst.spawner.add\",\"@TextValue\":\"Test_Config_Spawner_Crates\",\"@TextValue2\":\"Test_Config_Spawner_Urns\"}",
                event("inst.death.lossMode", "@TextValue", "CONFIGURED"), event("inst.death.amount", "@NumValue", "25"));

        String saved = Files.readString(TestHost.dataDirectory.resolve("InstanceModifiers/Test_Dungeons.json"));
        // Only the part of the file from the Hard key onward is searched, so values saved under
        // Default before it cannot satisfy the checks.
        String hard = saved.substring(saved.indexOf("\"Hard\""));
        for (String expected : List.of("\"MobHealthMultiplier\": 3.0", "\"MobHealthPerPlayer\": 0.25", "\"TimeLimitSeconds\": 600",
                "\"IsPvpEnabled\": false", "\"Test_Config_Bones\": \"Test_Config_Gold\"",
                "\"Test_Config_Spawner_Crates\": \"Test_Config_Spawner_Urns\"", "\"ItemsLossMode\": \"CONFIGURED\"",
                "\"ItemsAmountLossPercentage\": 25.0")) {
            assertTrue(hard.contains(expected), expected + " in " + hard);
        }
        // The live mob's max health is rescaled as soon as Hard's health multiplier is saved.
        assertTrue(lookHealth(mob).endsWith("/300.0"), lookHealth(mob));

        // An edit of another mode leaves the Hard world's mobs as they are.
        TestHost.run(event(actionOf(TestHost.run(event("inst.pvp:on")), "#ModeBtn", "Default", "#ModeBtn")),
                event("inst.mobHealth", "@NumValue", "5"));
        assertTrue(lookHealth(mob).endsWith("/300.0"), lookHealth(mob));
    }

    @Test
    void aSidebarRowSelectsItsOwnInstanceWhenPacksSortOtherwiseThanTheirIds() throws Exception {
        // A pack whose key sorts first, holding an instance whose id sorts last.
        Path pack = Files.createTempDirectory("md-pack");
        Files.writeString(pack.resolve("manifest.json"), "{ \"Group\": \"A\", \"Name\": \"Extra\", \"Version\": \"1.0.0\" }");
        Files.writeString(Files.createDirectories(pack.resolve("Server/Instances/Z_Extra")).resolve("InstanceConfig.json"), "{ \"Version\": 1 }");
        // Adding the pack and reloading all assets loads its instance config before the page is
        // drawn.
        AssetModule.get().addPack(pack);
        AssetModule.get().loadAllAssets();

        List<String> page = TestHost.run("md config", event("tab:instances"));
        String selected = String.join("\n", TestHost.run(event(actionOf(page, "#SelectBtn", "Test_Portal_Dungeon", "#SelectBtn"))));
        // The indicator turned on must be the one printed straight after the Test_Portal_Dungeon
        // label, so the click lit that row and not the row at the same position in some other
        // order.
        assertTrue(Pattern.compile("Text = Test_Portal_Dungeon\n +set #InstanceList\\[\\d+] #Indicator.Visible = true").matcher(selected).find(), selected);
    }

    private static String lookHealth(String mob) {
        // Picks the !look row for this mob and returns the text after "health ", which is the
        // current and max health joined by a slash.
        return TestHost.run("!look").stream().filter(line -> line.trim().startsWith("#" + mob + " "))
                .map(line -> line.substring(line.indexOf("health ") + 7)).findFirst().orElseThrow();
    }
}
