/*
 * Checks boss behaviour through TestHost commands: which roles become bosses, native boss bar
 * packets by distance and mode, the HUD bar and its damage trail, attacker credit, kill rewards
 * and events, owned loot and its pickup, guards shielding a boss, arena reset and health packs.
 * Each test enters a world it has not used before, or the dungeon world, and then spawns roles,
 * acts as named players with !as and !hit, and advances time with !tick. Results come from printed
 * lines, drained packets or components. The static world counter and the bar setting live across
 * tests, so each bar test sets the bar style itself.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.api.BossKilledEvent;
import com.evvoria.dungeonframework.api.DungeonFrameworkAPIProvider;
import com.evvoria.dungeonframework.features.boss.BossComponent;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.UpdateBossBar;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import stubhost.StandInServer;

/** B1-B11: boss bars, attacker credit, kill rewards, owner-only loot and the arena, from the example start. */
class BossTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
        // With two players the host names the player on each line it prints.
        TestHost.run("!as Bob", "!as Tester");
    }

    @Test
    void b1OnlyRolesWithABossBarAssetBecomeBosses() {
        enterNewWorld();
        // boss() ticks once before reading, so whatever the spawn added has had its tick.
        assertNotNull(boss(spawn("Test_Boss_Ogre", 0, 64, 0)));
        // Holds a boss asset but no BossBar, so it must stay an ordinary entity.
        assertNull(boss(spawn("Test_Boss_Rat", 3, 64, 0)), "boss asset without a BossBar");
        assertNull(boss(spawn("Test_Boss_Guard", 6, 64, 0)), "role without a boss asset");
    }

    @Test
    void b2NativeBarShowsWithinTheShowRadiusAndHidesBeyondTheHideRadius() {
        // The setting made through the config page persists across tests, so this test sets it for
        // itself.
        useNativeBar(true);
        enterNewWorld();
        // The player starts at z 50, beyond the hide radius, so no bar shows when the Ogre spawns.
        TestHost.run("!pos 0 64 50");
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);

        // At 10 blocks the player is inside the show radius, and one bar packet follows within the
        // 8 ticks.
        assertEquals(List.of("UpdateBossBar[entityNetworkId=" + ogre + ", name=Ogre Chief, remove=false, hardMode=false]"),
                packets(TestHost.run("!pos 0 64 10", "!tick 8")));
        assertEquals(List.of(), packets(TestHost.run("!pos 0 64 25", "!tick 8")), "between the radii a bar stays");
        // At 40 blocks the player is past the hide radius, and a remove packet with a null name is
        // sent.
        assertEquals(List.of("UpdateBossBar[entityNetworkId=" + ogre + ", name=null, remove=true, hardMode=false]"),
                packets(TestHost.run("!pos 0 64 40", "!tick 8")));
        assertEquals(List.of(), packets(TestHost.run("!pos 0 64 25", "!tick 8")), "between the radii no bar comes back");
    }

    @Test
    void nativeBarIsHardInAHardModeDungeonAndNamesByTranslationKey() {
        useNativeBar(true);
        enterNewWorld(TestHost.dungeonWorldName());
        // The mode is typed while in the dungeon. The player waits at z 100, so the Ogre is 100
        // away and the Imp 200.
        TestHost.run("md modifiers mode Hard", "!pos 0 64 100");
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        int imp = spawn("Test_Boss_Imp", 0, 64, 300);

        // At z 5 the Ogre is the close boss, and Hard mode marks its bar as hardMode.
        assertTrue(packets(TestHost.run("!pos 0 64 5", "!tick 8")).contains("UpdateBossBar[entityNetworkId=" + ogre + ", name=Ogre Chief, remove=false, hardMode=true]"));
        // The miniboss's bar takes over only once it is the closer boss; its name is its translation key.
        assertEquals(List.of("UpdateBossBar[entityNetworkId=" + ogre + ", name=null, remove=true, hardMode=false]",
                        "UpdateBossBar[entityNetworkId=" + imp + ", name=test.boss.imp, remove=false, hardMode=true]"),
                packets(TestHost.run("!pos 0 64 290", "!tick 8")));
    }

    @Test
    void hudBarShowsNameColourAndHealthWithAFadingDamageTrailAndSwapsLiveWithTheSetting() {
        useNativeBar(true);
        enterNewWorld();
        // The first 8 ticks show the native bar, so switching away has a bar to remove.
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        TestHost.run("!tick 8");

        List<String> shown = useNativeBar(false);
        // Going to the custom bar removes the native one and fills the HUD with the name, the
        // colour and full health, 200/200.
        assertTrue(packets(shown).contains("UpdateBossBar[entityNetworkId=" + ogre + ", name=null, remove=true, hardMode=false]"), shown::toString);
        assertTrue(shown.containsAll(List.of("      append Pages/DungeonFramework/HUD/BossBar.ui", "      set #BossBarName.Text = Ogre Chief",
                "      set #BossBarName.Style.TextColor = #ff8800", "      set #BossBarHPText.Text = 200/200")), shown::toString);

        // 50 damage out of 200 leaves 150, so health reads 0.75. The damaged trail first holds at
        // 1.0, and 45 ticks give it time to start falling.
        List<String> hit = TestHost.run("!hit me " + ogre + " 50", "!tick 45");
        assertTrue(hit.containsAll(List.of("      set #BossBarHealth.Value = 0.75", "      set #BossBarDamaged.Value = 1.0",
                "      set #BossBarHPText.Text = 150/200")), hit::toString);
        // After the hold the trail decays towards the health value.
        assertTrue(hit.stream().anyMatch(line -> line.matches(" +set #BossBarDamaged.Value = 0\\.[89]\\d*")), hit::toString);

        List<String> back = useNativeBar(true);
        // Switching back removes the HUD element and sends a native show packet again.
        assertTrue(back.contains("  [hud Tester DungeonFramework_BossBar] removed"), back::toString);
        assertTrue(packets(back).contains("UpdateBossBar[entityNetworkId=" + ogre + ", name=Ogre Chief, remove=false, hardMode=false]"), back::toString);
    }

    @Test
    void b3OnlyPlayersDealingUncancelledPositiveDamageAreCredited() {
        enterNewWorld();
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        int rat = spawn("Test_Boss_Rat", 3, 64, 0);
        // Bob hits for 0, the Rat (not a player) hits for 20, and Tester hits for 10, so only
        // Tester deals positive player damage.
        TestHost.run("!as Bob", "!world " + world().getName(), "!hit me " + ogre + " 0", "!as Tester",
                "!hit " + rat + " " + ogre + " 20", "!hit me " + ogre + " 10");

        assertEquals(Set.of(TestHost.player.getUuid()), boss(ogre).getAttackers());
    }

    @Test
    void hitsOnAShieldedBossAreCancelledAndEarnNoCredit() {
        enterNewWorld();
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        // The guard next to the Ogre raises the shield within the 20 ticks, so Tester's 50 is
        // cancelled.
        spawn("Test_Boss_Guard", 5, 64, 0);
        TestHost.run("!tick 20", "!hit me " + ogre + " 50");

        assertTrue(boss(ogre).getAttackers().isEmpty());
    }

    @Test
    void b4KillGivesRewardsIntoTheInventoryOutsideADungeonAndTellsListeners() {
        List<BossKilledEvent> killed = new ArrayList<>();
        DungeonFrameworkAPIProvider.get().addBossKilledListener(killed::add);
        World world = enterNewWorld();
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);

        // Ina is a new player, and 500 damage is more than the Ogre's 200 health, so her one hit
        // kills it.
        List<String> look = TestHost.run("!as Ina", "!hit me " + ogre + " 500", "!look");

        // Outside a dungeon the reward lands in the killer's hotbar rather than on the ground.
        assertTrue(look.contains("    hotbar [0:3x Test_Boss_Trophy]"), look::toString);
        UUID ina = TestHost.playerRef("Ina").getUuid();
        // The event names the role, the world's UUID and name, and Ina as the only attacker.
        assertEquals(List.of(new BossKilledEvent("Test_Boss_Ogre", world.getWorldConfig().getUuid(), world.getName(), null, null,
                Set.of(ina))), killed);
    }

    @Test
    void inADungeonEachPresentLivingOnlineAttackerGetsOwnedDropsAtTheBoss() {
        int ogre = ogreInANewDungeon();
        // Dan hits and is then killed by the Ogre, Al hits and leaves for another world, Quinn
        // hits and quits. Tester's kill therefore leaves Tester as the only attacker who is alive,
        // online and present.
        TestHost.run("!as Dan", "!pos 0 64 10", "!hit me " + ogre + " 10", "!hit " + ogre + " me 500",
                "!as Al", "!pos 0 64 10", "!hit me " + ogre + " 10", "!world elsewhere",
                "!as Quinn", "!pos 0 64 10", "!hit me " + ogre + " 10", "!quit",
                "!as Tester", "!hit me " + ogre + " 500");

        List<String> items = TestHost.run("!look").stream().filter(line -> line.contains(" item ")).toList();
        assertEquals(1, items.size(), items::toString);
        // One stack for one qualifying attacker, dropped one block above the Ogre's position.
        assertTrue(items.get(0).endsWith("item 3x Test_Boss_Trophy at 0.00 65.00 0.00"), items::toString);
    }

    @Test
    void aKillWithoutPlayerDamageFiresNoEvent() {
        List<BossKilledEvent> killed = new ArrayList<>();
        DungeonFrameworkAPIProvider.get().addBossKilledListener(killed::add);
        enterNewWorld();
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        int rat = spawn("Test_Boss_Rat", 3, 64, 0);
        // Only the Rat damages the Ogre, so no player is credited.
        TestHost.run("!hit " + rat + " " + ogre + " 500");

        assertTrue(killed.isEmpty());
    }

    @Test
    void b5AndB6OnlyTheOwnerSeesAndPicksUpBossLoot() {
        int ogre = ogreInANewDungeon();
        // Bea and Tester both hit the Ogre, so two stacks drop, one owned by each.
        TestHost.run("!as Bea", "!pos 0 64 10", "!hit me " + ogre + " 10", "!as Tester", "!hit me " + ogre + " 500");

        List<String> testerSees = TestHost.run("!look");
        // Tester's view marks exactly one stack, Bea's, as unseen.
        assertEquals(1, testerSees.stream().filter(line -> line.contains(" item 3x Test_Boss_Trophy") && line.endsWith(" unseen")).count(), testerSees::toString);
        // Bea stands on the drop, and 25 ticks pass the pickup delay.
        List<String> bea = TestHost.run("!as Bea", "!pos 0 65 0", "!tick 25", "!look");
        assertTrue(bea.contains("    hotbar [0:3x Test_Boss_Trophy]"), bea::toString);
        assertEquals(1, bea.stream().filter(line -> line.contains(" item 3x Test_Boss_Trophy")).count(), "Bea leaves Tester's loot");
    }

    @Test
    void lootWaitsForThePickupDelayAndRadiusAndLeavesWhatDoesNotFit() {
        int ogre = ogreInANewDungeon();
        // A new player, whose inventory has room for one more trophy.
        TestHost.run("!as Lootie", "!give Test_Boss_Trophy 224", "!pos 0 65 3");

        // Lootie is at z 3, so even after 25 ticks the drop lies outside the pickup radius.
        TestHost.run("!hit me " + ogre + " 500", "!tick 25");
        assertTrue(TestHost.run("!look").stream().anyMatch(line -> line.contains(" item 3x Test_Boss_Trophy")), "out of the pickup radius");
        List<String> close = TestHost.run("!pos 0 65 0", "!tick 10", "!look");
        // Close enough, Lootie takes the one trophy that fits, which leaves 2 of the 3 on the
        // ground.
        assertTrue(close.stream().anyMatch(line -> line.contains(" item 2x Test_Boss_Trophy")), close::toString);
        assertTrue(close.stream().anyMatch(line -> line.contains("[notification Lootie] ") && line.endsWith("(1x Test_Boss_Trophy)")), "told of the one picked up");
    }

    @Test
    void lootIsNotPickedUpBeforeThePickupDelay() {
        int ogre = ogreInANewDungeon();
        // The player stands right on the drop spot, so only the delay keeps the loot on the
        // ground.
        TestHost.run("!pos 0 65 0");

        assertTrue(TestHost.run("!hit me " + ogre + " 500", "!look").stream().anyMatch(line -> line.contains(" item 3x Test_Boss_Trophy")));
        // Twenty ticks later the whole stack has been picked up.
        assertTrue(TestHost.run("!tick 20", "!look").stream().noneMatch(line -> line.contains(" item ")));
    }

    @Test
    void b7GuardsShieldTheBossUntilTheLastGuardDies() {
        enterNewWorld();
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        int guard1 = spawn("Test_Boss_Guard", 5, 64, 0);
        int guard2 = spawn("Test_Boss_Guard", -5, 64, 0);
        TestHost.run("!tick 20");
        // Twenty ticks after the guards spawn, the Ogre carries the shield effect and is
        // invulnerable.
        assertTrue(row(ogre).endsWith("health 200.0/200.0 effects [Test_Boss_Shield]"), row(ogre));
        assertNotNull(component(ogre, Invulnerable.getComponentType()));

        // 50 damage kills a guard that has 20 health.
        TestHost.run("!hit me " + guard1 + " 50", "!tick 20");
        assertTrue(row(ogre).endsWith("effects [Test_Boss_Shield]"), "one guard still stands");
        List<String> broken = TestHost.run("!hit me " + guard2 + " 50", "!tick 20");

        // The last guard's death plays the break sound to Tester and takes both the effect and the
        // invulnerability away.
        assertTrue(broken.stream().anyMatch(line -> line.startsWith("  [sound Tester] Test_Boss_ShieldBreak at ")), broken::toString);
        assertTrue(row(ogre).endsWith("health 200.0/200.0"), row(ogre));
        assertNull(component(ogre, Invulnerable.getComponentType()));
    }

    @Test
    void b8AnEmptiedArenaResetsWithBossAndGuardsAtTheirHomes() {
        World world = enterNewWorld();
        // The player at x 10 keeps the arena occupied while a guard dies.
        TestHost.run("!pos 10 64 0");
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        spawn("Test_Boss_Guard", 5, 64, 0);
        int guard = spawn("Test_Boss_Guard", -5, 64, 0);
        TestHost.run("!tick 20", "!hit me " + guard + " 50", "!tick 20");
        // Moving to x 100 empties the arena, but 20 ticks is shorter than the reset wait.
        TestHost.run("!pos 100 64 0", "!tick 20");
        assertNotNull(ref(ogre), "the arena waits ResetAfterSeconds");

        // The extra 45 ticks pass ResetAfterSeconds, so the arena resets.
        List<String> look = TestHost.run("!tick 45", "!look");

        // The old Ogre entity is gone, and a new one stands in its place.
        assertNull(ref(ogre));
        // The stream strips each row's prefix, the unseen mark and the shield effect, so only
        // role, position and health are compared: the Ogre and both guards are back at full health
        // in their spawn spots.
        assertEquals(List.of("Test_Boss_Ogre at 0.00 64.00 0.00 health 200.0/200.0", "Test_Boss_Guard at 5.00 64.00 0.00 health 20.0/20.0",
                "Test_Boss_Guard at -5.00 64.00 0.00 health 20.0/20.0"),
                look.stream().filter(line -> line.startsWith("    #") && line.contains("Test_Boss_")).map(line -> line.replaceFirst(" +#\\d+ ", "").replace(" unseen", "")
                        .replace(" effects [Test_Boss_Shield]", "")).toList());
        // A single BossComponent shows the reset replaced the boss rather than adding a second
        // one.
        assertEquals(1, world.getEntityStore().getStore().getEntities(BossComponent.getComponentType()).size());
    }

    @Test
    void b9HealthPacksSpawnAtTheirIntervalWhilePlayersFight() {
        enterNewWorld();
        // A 3 by 3 floor of the listed block under the spawn gives the packs a place to appear.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) TestHost.run("!block " + x + " 63 " + z + " Test_Boss_Floor");
        TestHost.run("!pos 10 64 0");
        // Spawns on a block centre, above the middle of the floor.
        int ogre = spawn("Test_Boss_Ogre", 0.5, 64, 0.5);
        TestHost.run("!tick 20");
        assertEquals(0, healthPacks(), "no packs before the fight");

        TestHost.run("!hit me " + ogre + " 10", "!tick 15");
        // Fifteen ticks after the first hit is shorter than one interval, so there are still no
        // packs.
        assertEquals(0, healthPacks(), "the first interval is a full one");
        TestHost.run("!tick 35");
        long packs = healthPacks();
        // Packs come two per interval, so any count reached is even and at least 2.
        assertTrue(packs >= 2 && packs % 2 == 0, "two packs an interval: " + packs);
    }

    @Test
    void b10RemovingABossHidesItsBarForEveryone() {
        useNativeBar(true);
        World world = enterNewWorld();
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        // Bob joins the same world 5 blocks from the Ogre, so both players are shown the bar.
        TestHost.run("!as Bob", "!world " + world.getName(), "!pos 0 64 5", "!as Tester", "!tick 8");

        List<String> removed = TestHost.run("!remove " + ogre);

        for (String who : List.of("Tester", "Bob")) {
            assertTrue(removed.contains("  [UpdateBossBar " + who + "] UpdateBossBar[entityNetworkId=" + ogre + ", name=null, remove=true, hardMode=false]"), removed::toString);
        }
    }

    @Test
    void b11APlayerLeavingTheWorldLosesTheBarAsItLeaves() {
        useNativeBar(true);
        enterNewWorld();
        int ogre = spawn("Test_Boss_Ogre", 0, 64, 0);
        TestHost.run("!tick 8");
        // Drains the earlier packets, so only those caused by the move are checked.
        TestHost.player.getPacketHandler().drainSent();

        // Checked before the next tick, when the ready handler of the new world hides bars too.
        StandInServer.moveTo(TestHost.player, "elsewhere");

        assertEquals(List.of(new UpdateBossBar(ogre, null, true, false)),
                TestHost.player.getPacketHandler().drainSent().stream().filter(UpdateBossBar.class::isInstance).toList());
    }

    // ---- helpers

    private static int worlds;

    private static World enterNewWorld() {
        // Pre-increment: the first call makes boss-1, the next boss-2.
        return enterNewWorld("boss-" + ++worlds);
    }

    private static World enterNewWorld(String name) {
        // Switches to Tester first, so a named player left active by an earlier command does not
        // carry over.
        TestHost.run("!as Tester", "!world " + name, "!pos 0 64 0");
        return world();
    }

    /** A new dungeon world with Tester at 0 64 10 and an Ogre at 0 64 0; returns the Ogre's number. */
    private static int ogreInANewDungeon() {
        enterNewWorld(TestHost.dungeonWorldName());
        TestHost.run("!pos 0 64 10");
        return spawn("Test_Boss_Ogre", 0, 64, 0);
    }

    private static World world() {
        // The world Tester's player is currently in.
        return Universe.get().getWorld(TestHost.player.getWorldUuid());
    }

    /** Sets NativeBossBar as the config page does; returns what was printed. */
    private static List<String> useNativeBar(boolean nativeBar) {
        // Opens the config page, sends its bar-style action as a page event, and gives the bars 8
        // ticks to follow.
        return TestHost.run("md config", "!event {\"Action\":\"fwk.bossBar:" + (nativeBar ? "native" : "custom") + "\"}", "!tick 8");
    }

    private static int spawn(String role, double x, double y, double z) {
        String line = TestHost.run("!spawn " + role + " " + x + " " + y + " " + z).get(0);
        // Takes the third field of the first printed line, split on runs of spaces, as the network
        // id.
        return Integer.parseInt(line.split(" +")[2]);
    }

    private static List<String> packets(List<String> printed) {
        // Keeps only boss bar lines and drops everything up to the first "] " prefix.
        return printed.stream().filter(line -> line.contains("UpdateBossBar")).map(line -> line.substring(line.indexOf("] ") + 2)).toList();
    }

    private static Ref<EntityStore> ref(int id) {
        var store = world().getEntityStore().getStore();
        // A linear search by NetworkId. It returns null once the entity is gone, which b8 relies
        // on.
        return store.getEntities(NetworkId.getComponentType()).stream()
                .filter(ref -> store.getComponent(ref, NetworkId.getComponentType()).getId() == id).findFirst().orElse(null);
    }

    private static <T extends Component<EntityStore>> T component(int id, ComponentType<EntityStore, T> type) {
        return world().getEntityStore().getStore().getComponent(ref(id), type);
    }

    private static BossComponent boss(int id) {
        // Ticks once first, so a component the spawn caused has been added before it is read.
        TestHost.run("!tick 1");
        return component(id, BossComponent.getComponentType());
    }

    /** The acting player's !look row of entity {@code id}. */
    private static String row(int id) {
        // The trailing space stops a search for #1 from matching #12.
        return TestHost.run("!look").stream().filter(line -> line.startsWith("    #" + id + " ")).findFirst().orElseThrow();
    }

    private static long healthPacks() {
        // Counts the printed rows that are hosts of the health pack.
        return TestHost.run("!look").stream().filter(line -> line.contains(" host of Test_Boss_HealthPack at ")).count();
    }
}
