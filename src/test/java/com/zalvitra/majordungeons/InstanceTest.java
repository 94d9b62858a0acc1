/*
 * Drives dungeon instances end to end through the text host. Each test switches to a fresh player
 * with actAsNew, sends command lines through TestHost.run, and asserts on the printed lines or on
 * the server objects those players reach. Helpers parse "!look" output for NPC numbers, health,
 * inventory rows and HUD rows. keep() adds a random UUID to each world name, so each test gets its
 * own instance world. All tests share one booted host, and every test uses player names and portal
 * positions of its own.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.api.DungeonExitedEvent;
import com.evvoria.dungeonframework.api.DungeonFrameworkAPI;
import com.evvoria.dungeonframework.api.DungeonFrameworkAPIProvider;
import com.evvoria.dungeonframework.features.instance.portallimit.PortalLimits;
import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.WorldSpawnPoint;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * I1, I3-I15: dungeon instances run from the example start on the test pack's Test_Instance_* assets.
 * Each test acts as a player of its own, new in world "default".
 */
class InstanceTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void instanceWorldsAreDungeonsExactlyWhenTheirIdHasAConfigAtAnyDepth() {
        // Test_Instance_Group uses the same instance-id-uuid naming, yet isDungeonWorld is false,
        // so the name pattern alone does not make a dungeon.
        DungeonFrameworkAPI api = DungeonFrameworkAPIProvider.get();
        assertEquals("Test_Instance_Keep", api.getDungeonId(keep()));
        assertEquals("Test_Instance_Deep", api.getDungeonId("instance-Test_Instance_Deep-" + UUID.randomUUID()));
        assertFalse(api.isDungeonWorld("instance-Test_Instance_Group-" + UUID.randomUUID()));
    }

    @Test
    void aNewWorldTakesThePendingModeWithItsDeathRulesPvpAndLimits() {
        // The premode is set before the first world is entered, so only that world takes Hard and
        // the second one falls back to Default.
        String first = keep();
        String second = keep();
        List<String> printed = actAsNew("Pending", "md modifiers premode Test_Instance_Keep Hard", "!world " + first,
                "md modifiers mode-get", "!world " + second, "md modifiers mode-get");

        assertTrue(printed.contains("  [chat Pending] Active mode for " + first + " is Hard"));
        assertTrue(printed.contains("  [chat Pending] Active mode for " + second + " is Default"));
        // Reading the world object confirms that the mode's settings reached the world config and
        // the death config, not only the printed mode name.
        World world = Universe.get().getWorld(first);
        assertTrue(world.getWorldConfig().isPvpEnabled());
        assertEquals(DeathConfig.ItemsLossMode.ALL, world.getDeathConfig().getItemsLossMode());
        assertSame(WorldSpawnPoint.INSTANCE, world.getDeathConfig().getRespawnController());
        // Queued until the world is a portal world.
        assertEquals(new PortalLimits(60, 3), DungeonFramework.get().getDungeonModifiersService().peekPendingPortalLimits(first));
    }

    @Test
    void closingADungeonDrainsItsPlayersWithTheModesItemLoss() {
        String world = keep();
        actAsNew("Drained", "!world " + world, "md modifiers mode Hard", "!give Test_Instance_Coin 5", "!give Test_Instance_Charm",
                "!close " + world);
        // An empty list means no inventory row is printed at all after the close in Hard, so both
        // the coins and the charm are gone.
        assertEquals(List.of(), inventory());
    }

    @Test
    void drainLossTakesAShareInConfiguredModeAndNothingInNoneForCreativeOrOnAnOwnLeave() {
        String world = keep();
        actAsNew("Shared", "!world " + world, "md modifiers mode Partial", "!give Test_Instance_Coin 5", "!give Test_Instance_Charm",
                "!give Test_Instance_Key", "!close " + world);
        // 50 %: 2 of 5 coins (rounded down) and the single key (at least one) go; the charm does not drop on death.
        assertEquals(List.of("    hotbar [0:3x Test_Instance_Coin, 1:1x Test_Instance_Charm]"), inventory());

        // The same five-coin row stands for three cases that must lose nothing: no mode set, the
        // player's own "!world default", and Creative at the close.
        List<String> kept = List.of("    hotbar [0:5x Test_Instance_Coin]");
        String none = keep();
        actAsNew("None", "!world " + none, "!give Test_Instance_Coin 5", "!close " + none);
        assertEquals(kept, inventory());
        String left = keep();
        actAsNew("Leaver", "!world " + left, "md modifiers mode Hard", "!give Test_Instance_Coin 5", "!world default");
        assertEquals(kept, inventory());
        String creative = keep();
        actAsNew("Creative", "!world " + creative, "md modifiers mode Hard", "!give Test_Instance_Coin 5");
        // The game mode is set directly on the Player component between the gift and the close, so
        // the drain sees a Creative player.
        player("Creative").setGameMode(GameMode.Creative);
        TestHost.run("!close " + creative);
        assertEquals(kept, inventory());
    }

    @Test
    void aDrainTheHostMarksExceptionalCostsNothing() {
        String world = keep();
        actAsNew("Crashed", "!world " + world, "md modifiers mode Hard", "!give Test_Instance_Coin 5");
        // Each flag drains a fresh copy of the player entity, so the first dispatch cannot change
        // what the second one starts with.
        var ref = TestHost.playerRef("Crashed").getReference();
        for (boolean exceptional : new boolean[]{true, false}) {
            Holder<EntityStore> holder = ref.getStore().copyEntity(ref);
            HytaleServer.get().getEventBus().dispatch(new DrainPlayerFromWorldEvent(holder, world("Crashed"), exceptional), world);
            // The predicate accepts every stack, so the count covers everything left in the copy's
            // hotbar: all 5 coins when the drain is exceptional, none otherwise in Hard.
            int coins = holder.getComponent(InventoryComponent.Hotbar.getComponentType()).getInventory().countItemStacks(stack -> true);
            assertEquals(exceptional ? 5 : 0, coins);
        }
    }

    @Test
    void dyingInConsumeModeDropsEveryItemAndSaysSoOnTheRespawnPage() {
        // "!hit me me 500" makes the player strike itself with Test_Instance_Blow for enough
        // damage to die, and "!look" then lists the world's item entities.
        List<String> printed = actAsNew("Consumed", "!world " + keep(), "md modifiers mode Consume", "!give Test_Instance_Coin 5",
                "!give Test_Instance_Charm", "!hit me me 500 Test_Instance_Blow", "!look");

        // Consume mode puts its own text in the respawn page's loss line, and the items appear on
        // the ground while the inventory is empty.
        assertTrue(printed.contains("      set #ItemsLossStatus.TextSpans = Your items were consumed by the dungeon."));
        assertTrue(printed.stream().anyMatch(line -> line.endsWith(" item 5x Test_Instance_Coin at 0.00 64.00 0.00")));
        assertTrue(printed.stream().anyMatch(line -> line.endsWith(" item 1x Test_Instance_Charm at 0.00 64.00 0.00")));
        assertEquals(List.of(), inventory());
    }

    @Test
    void deathOutsideConsumeModeOrInCreativeKeepsTheItemsAndTheHostsPage() {
        // In Hard the host's own "Items lost: ALL" line stays and the coins remain in the
        // inventory after death.
        List<String> printed = actAsNew("Died", "!world " + keep(), "md modifiers mode Hard", "!give Test_Instance_Coin 5",
                "!hit me me 500 Test_Instance_Blow");
        assertTrue(printed.contains("      set #ItemsLossStatus.TextSpans = Items lost: ALL"));
        assertFalse(printed.stream().anyMatch(line -> line.contains("consumed")));
        assertEquals(List.of("    hotbar [0:5x Test_Instance_Coin]"), inventory());

        // Creative under Consume must neither print the consume text nor take the coins.
        actAsNew("CreativeDied", "!world " + keep(), "md modifiers mode Consume", "!give Test_Instance_Coin 5");
        player("CreativeDied").setGameMode(GameMode.Creative);
        printed = TestHost.run("!hit me me 500 Test_Instance_Blow");
        assertFalse(printed.stream().anyMatch(line -> line.contains("consumed")));
        assertEquals(List.of("    hotbar [0:5x Test_Instance_Coin]"), inventory());
    }

    @Test
    void aPortalWorldTakesTheModesTimeAndEntryLimitsOnceItExists() {
        // The existing PortalWorld resource is updated after entry, so its limits are read after
        // enterPortal returns.
        enterPortal("Portal", 20, "Hard");
        PortalWorld portal = portalWorld("Portal");
        // Hard's 60 s plus the portal type's 5 extra; the timer had started, so it restarts at the new limit.
        assertEquals(65, portal.getTimeLimitSeconds());
        assertEquals(65, portal.getRemainingSeconds(world("Portal")), 0.1);
        assertEquals(3, portal.getAllowedEntryCount());
        // The single entry through the device counts once against the allowed 3.
        assertEquals(1, portal.getEntryCount(TestHost.playerRef("Portal").getUuid()));

        // The Default mode sets no limits: the portal key's stay.
        enterPortal("PortalDefault", 22, "Default");
        portal = portalWorld("PortalDefault");
        // 605 seconds and 1 allowed entry are what the portal sets without a mode limit.
        assertEquals(605, portal.getTimeLimitSeconds());
        assertEquals(1, portal.getAllowedEntryCount());
    }

    @Test
    void theInstanceHudShowsTitleSubtitleAndModeInADungeonAndHidesOutside() throws InterruptedException {
        // Rows are collected from two runs, the second after a 300 ms pause and one tick, and that
        // run ends with the return to world default.
        List<String> shown = hud("Hud", actAsNew("Hud", "!world " + keep(), "md modifiers mode Hard"));
        Thread.sleep(300);
        shown.addAll(hud("Hud", TestHost.run("!tick 1", "!world default")));

        assertTrue(shown.containsAll(List.of("append Pages/DungeonFramework/HUD/CustomInstanceHUD.ui",
                "set #InstanceTitle.Text = The Keep", "set #InstanceSubtitle.Text = Floor 1", "set #ModeTag.Visible = false",
                "set #ModeTag.Visible = true", "set #ModeTagText.Text = Hard")));
        // The last HUD row must be the removal, so the HUD is hidden once the player is back
        // outside the dungeon.
        assertEquals("[hud Hud DungeonFramework_InstanceHUD] removed", shown.get(shown.size() - 1));
    }

    @Test
    void theHudTimerCountsDownThenShowsClosing() throws InterruptedException {
        enterPortal("Timer", 24, "Hard");
        Thread.sleep(300);
        // "1:05" is 65 seconds, Hard's 60 plus the portal type's 5.
        assertTrue(hud("Timer", TestHost.run("!tick 1")).contains("set #TimerText.TextSpans = Closes in 1:05"));

        // Sprint's 1 s plus the portal type's 5 runs out sooner.
        enterPortal("Sprinter", 26, "Sprint");
        // After 190 ticks and one more tick past the pause, the timer reads "Closing..." and its
        // bar is hidden.
        List<String> shown = hud("Sprinter", TestHost.run("!tick 190"));
        Thread.sleep(300);
        shown.addAll(hud("Sprinter", TestHost.run("!tick 1")));
        assertTrue(shown.containsAll(List.of("set #TimerText.TextSpans = Closing...", "set #TimerBar.Visible = false")));
    }

    @Test
    void inAutoModeTheHudMovesLeftOnceThePlayerHasObjectives() throws InterruptedException {
        // The contract is given before the player enters, so the player already holds objectives
        // when the HUD is built, and the centred layout is appended first, then the Left one.
        List<String> shown = hud("Contractor", actAsNew("Contractor", "!give Test_Instance_Contract", "!world " + keep()));
        Thread.sleep(300);
        shown.addAll(hud("Contractor", TestHost.run("!tick 1")));

        assertEquals(List.of("append Pages/DungeonFramework/HUD/CustomInstanceHUD.ui", "append Pages/DungeonFramework/HUD/CustomInstanceHUDLeft.ui"),
                shown.stream().filter(line -> line.startsWith("append")).toList());
    }

    @Test
    void mobHealthScalesByModeAndPartyAndTopsUpLivingMobsAsThePartyGrows() {
        actAsNew("Scaler", "!world " + keep(), "md modifiers mode Hard");
        // The "!hit" line makes the player strike the grunt for 50, so a 200 maximum leaves 150.
        String first = spawn("Test_Instance_Grunt 1 64 1");
        TestHost.run("!hit me " + first + " 50 Test_Instance_Blow");
        assertEquals("health 150.0/200.0", health(first));

        // Switching to ScalerAlly makes a second player, which raises the party size used for both
        // grunts: 200 times 1.5 is 300, so the first grunt goes from 150 to 250 and keeps its 50
        // damage.
        TestHost.run("!as ScalerAlly");
        String second = spawn("Test_Instance_Grunt 2 64 2");
        // Hard's 2 times 1.5 for the second player: the living mob gains the added 100, the new one starts full.
        assertEquals("health 250.0/300.0", health(first));
        assertEquals("health 300.0/300.0", health(second));
    }

    @Test
    void companionsAreNotScaledAndAMobKeepsItsPartySizeWhenAPlayerLeaves() {
        // The whistle is given and used after the switch to OwnerAlly, and "!tick 2" lets the
        // summoned pet appear before it is looked up.
        actAsNew("Owner", "!world " + keep(), "!as OwnerAlly", "md modifiers mode Hard", "!give Test_Instance_Whistle",
                "!use Test_Instance_Whistle", "!tick 2");
        String pet = pet();
        String grunt = spawn("Test_Instance_Grunt 1 64 1");
        // The pet stays at its base 100 while Hard and two players are active.
        assertEquals("health 100.0/100.0", health(pet));

        TestHost.run("!world default", "!as Owner", "md modifiers mode Default");
        // After the ally leaves and the mode goes back to Default, the grunt's 150/150 shows it
        // kept the size it was spawned with.
        assertEquals("health 150.0/150.0", health(grunt));
    }

    @Test
    void mobDamageScalesByModeInADungeonOnly() {
        actAsNew("Struck", "!world " + keep(), "md modifiers mode Hard");
        String grunt = spawn("Test_Instance_Grunt 1 64 1");
        // From 100 the Hard hit leaves 85, so 15 is taken; in world default the same 10 takes 85
        // to 75, so scaling stops outside a dungeon.
        TestHost.run("!hit " + grunt + " me 10 Test_Instance_Blow");
        assertEquals("health 85.0/100.0", health("me"));

        TestHost.run("!world default");
        grunt = spawn("Test_Instance_Grunt 1 64 1");
        TestHost.run("!hit " + grunt + " me 10 Test_Instance_Blow");
        assertEquals("health 75.0/100.0", health("me"));
    }

    @Test
    void mobsDropTheModesDropListAndTheOriginalAgainWhenTheModeChangesBack() {
        actAsNew("Looter", "!world " + keep());
        // Both grunts spawn before any mode is set, and the mode changes just before each kill, so
        // the drop list follows the mode at death; each drop lies at its grunt's position.
        String hard = spawn("Test_Instance_Grunt 1 64 1");
        String back = spawn("Test_Instance_Grunt 2 64 2");
        List<String> printed = TestHost.run("md modifiers mode Hard", "!hit me " + hard + " 500 Test_Instance_Blow",
                "md modifiers mode Default", "!hit me " + back + " 500 Test_Instance_Blow", "!look");

        assertTrue(printed.stream().anyMatch(line -> line.endsWith(" item 1x Test_Instance_Charm at 1.00 64.00 1.00")));
        assertTrue(printed.stream().anyMatch(line -> line.endsWith(" item 1x Test_Instance_Coin at 2.00 64.00 2.00")));
    }

    @Test
    void blockSpawnersDrawFromTheModesTableUnlessItIsNotLoaded() {
        // Spawners placed before and after Hard yield stone and gold, and the Odd spawner under
        // Hard still yields stone.
        actAsNew("Builder", "!world " + keep(), "!block 1 64 1 Test_Instance_Spawner", "md modifiers mode Hard",
                "!block 2 64 2 Test_Instance_Spawner", "!block 3 64 3 Test_Instance_Spawner_Odd");
        World world = world("Builder");
        assertEquals("Test_Instance_Stone", BlockSectionUtil.getBlockType(world, 1, 64, 1).getId());
        assertEquals("Test_Instance_Gold", BlockSectionUtil.getBlockType(world, 2, 64, 2).getId());
        assertEquals("Test_Instance_Stone", BlockSectionUtil.getBlockType(world, 3, 64, 3).getId());
    }

    @Test
    void leavingADungeonWorldTellsTheApiListeners() {
        List<DungeonExitedEvent> exited = new ArrayList<>();
        // The listener stays on the shared API; exited holds only events from here on, and the
        // second "!world default" checks that leaving again from outside a dungeon adds nothing.
        DungeonFrameworkAPIProvider.get().addDungeonExitedListener(exited::add);
        String world = keep();
        actAsNew("Exiter", "!world " + world, "md modifiers mode Hard", "!world default", "!world default");

        // The event carries the player's UUID, the world name, the dungeon id and the mode active
        // when the player left.
        assertEquals(List.of(new DungeonExitedEvent(TestHost.playerRef("Exiter").getUuid(), world, "Test_Instance_Keep", "Hard")), exited);
    }

    @Test
    void npcsDoNotHurtEachOtherUnlessTheModeAllowsItWhileCompanionsAlwaysMay() {
        actAsNew("Watcher", "!world " + keep(), "!give Test_Instance_Whistle", "!use Test_Instance_Whistle", "!tick 2");
        String attacker = spawn("Test_Instance_Grunt 1 64 1");
        String target = spawn("Test_Instance_Grunt 2 64 2");
        // With no mode allowing it, a grunt's hit leaves the target at 100, the pet's hit takes 10
        // to 90, and under Brawl the grunt's hit takes 10 more to 80.
        TestHost.run("!hit " + attacker + " " + target + " 10 Test_Instance_Blow");
        assertEquals("health 100.0/100.0", health(target));
        TestHost.run("!hit " + pet() + " " + target + " 10 Test_Instance_Blow");
        assertEquals("health 90.0/100.0", health(target));

        TestHost.run("md modifiers mode Brawl", "!hit " + attacker + " " + target + " 10 Test_Instance_Blow");
        assertEquals("health 80.0/100.0", health(target));
    }

    @Test
    void readyStripsEphemeralItems() {
        // The torch was given first into slot 0, and after entry only the coin in slot 1 remains.
        actAsNew("Torchbearer", "!give Test_Instance_Torch", "!give Test_Instance_Coin", "!world " + keep());
        assertEquals(List.of("    hotbar [1:1x Test_Instance_Coin]"), inventory());
    }

    @Test
    void aRemovedWorldsPartySizeIsForgotten() {
        String world = keep();
        // ReturnerAlly joins and a grunt is spawned, then the world is closed and Returner
        // re-enters a world of the same name, where a new grunt at 100/100 shows the old party
        // size did not carry over.
        actAsNew("Returner", "!world " + world, "!as ReturnerAlly", "!spawn Test_Instance_Grunt 1 64 1", "!close " + world,
                "!as Returner", "!world " + world);
        String grunt = spawn("Test_Instance_Grunt 1 64 1");
        assertEquals("health 100.0/100.0", health(grunt));
    }

    /** A new world name of instance Test_Instance_Keep. */
    private static String keep() {
        // The random UUID gives each call a world name no other call uses.
        return "instance-Test_Instance_Keep-" + UUID.randomUUID();
    }

    /** Connects player NAME in world "default", then runs the lines as NAME; returns what was printed. */
    private static List<String> actAsNew(String name, String... lines) {
        // Each call starts from the boot player in world default, so the named player is created
        // there rather than in a previous test's world.
        TestHost.run("!as " + TestHost.player.getUsername(), "!world default", "!as " + name);
        return TestHost.run(lines);
    }

    /** NAME goes through a new Test_Instance_Portal device at X 64 X of world "default", choosing MODE on its page. */
    private static List<String> enterPortal(String name, int x, String mode) {
        // The device sits at X 64 X, and the two "!event" lines send the page's JSON for the mode
        // choice and then for Enter.
        String at = x + " 64 " + x;
        return actAsNew(name, "!block " + at + " Test_Instance_Device", "!give Test_Instance_Key", "!use Test_Instance_Key " + at,
                "!event {\"Mode\":\"" + mode + "\"}", "!event {\"Action\":\"Enter\"}");
    }

    /** The number of the NPC that "!spawn ROLE X Y Z" spawned. */
    private static String spawn(String roleAndPosition) {
        // The NPC number is the fourth space-separated word of the first line that "!spawn"
        // prints.
        return TestHost.run("!spawn " + roleAndPosition).get(0).split(" ")[3];
    }

    /** The number of the familiar in the acting player's world. */
    private static String pet() {
        // The first "!look" line naming Test_Instance_Pet is trimmed, and its first word, "#N",
        // loses its "#".
        return TestHost.run("!look").stream().filter(line -> line.contains(" Test_Instance_Pet ")).findFirst().orElseThrow()
                .trim().split(" ")[0].substring(1);
    }

    /** "health N/MAX" of entity NUMBER ("me": the acting player) in the acting player's world. */
    private static String health(String number) {
        List<String> look = TestHost.run("!look");
        // For "me" the row is matched by the player name taken from the fourth word of the first
        // "!look" line, otherwise by "    #N " with a trailing space, so #1 does not match #12.
        String row = number.equals("me") ? " player " + look.get(0).split(" ")[3] + " " : "    #" + number + " ";
        String found = look.stream().filter(line -> line.contains(row)).findFirst().orElseThrow();
        // Returns "health" and the word after it, for example "health 85.0/100.0".
        String[] words = found.substring(found.indexOf("health ")).split(" ");
        return words[0] + " " + words[1];
    }

    /** The acting player's inventory rows of "!look". */
    private static List<String> inventory() {
        // Inventory rows are four spaces, a lowercase section name and "[", as in "    hotbar
        // [0:5x Test_Instance_Coin]".
        return TestHost.run("!look").stream().filter(line -> line.matches(" {4}[a-z]+ \\[.*")).toList();
    }

    /** The HUD rows printed for player NAME: each of its HUD headers and the commands under it. */
    private static List<String> hud(String name, List<String> printed) {
        List<String> rows = new ArrayList<>();
        boolean theirs = false;
        for (String line : printed) {
            // Every header line starting "  [" switches whether the following lines count, and
            // only "[hud NAME " turns counting on, so a chat or other header ends the block.
            if (line.startsWith("  [")) theirs = line.startsWith("  [hud " + name + " ");
            if (theirs) rows.add(line.trim());
        }
        return rows;
    }

    private static Player player(String name) {
        var ref = TestHost.playerRef(name).getReference();
        return ref.getStore().getComponent(ref, Player.getComponentType());
    }

    private static World world(String name) {
        return TestHost.playerRef(name).getReference().getStore().getExternalData().getWorld();
    }

    private static PortalWorld portalWorld(String name) {
        // PortalWorld is read as a resource of the world's entity store.
        return world(name).getEntityStore().getStore().getResource(PortalWorld.getResourceType());
    }
}
