/*
 * Tests instance objectives started from contract items by scripting players through town and
 * dungeon worlds and reading the printed inventory, objective and notification lines. The as
 * helper makes a new player in a town world of their own before running the given lines, so
 * earlier tests do not affect them. objectives reduces printed objective lines to sorted names,
 * which removes both their order and the last token of each line from the comparison. REWARD is
 * the hotbar line expected after the escape objective pays its 15 tokens into stacks of 10 and 5.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.features.objectives.config.task.UseBlockOnceObjectiveTaskAsset;
import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.builtin.adventure.objectives.config.ObjectiveAsset;
import com.hypixel.hytale.builtin.adventure.objectives.historydata.ItemObjectiveRewardHistoryData;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** O1-O7: contracts start instance objectives, their tasks, rewards, forced leaves and orphan cleanup. */
class ObjectiveTest {
    /**
     * 10 + 5 = 15 tokens, the amount the escape objective pays.
     */
    private static final String REWARD = "    hotbar [0:10x Test_Objective_Token, 1:5x Test_Objective_Token]";

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    /** Lines as the example start runs them, from a new player NAME in a town of their own. */
    private static List<String> as(String name, String... lines) {
        TestHost.run("!as " + name, "!world town-" + name);
        return TestHost.run(lines);
    }

    private static List<String> objectives(List<String> printed) {
        // "    objective Test_Objective_Relics x" becomes "objective Test_Objective_Relics": the
        // cut drops the last space and what follows, and trim removes the indent.
        return printed.stream().filter(line -> line.startsWith("    objective ")).map(line -> line.substring(0, line.lastIndexOf(' ')).trim()).sorted().toList();
    }

    @Test
    void contractsStartOneObjectivePerItemByWeightAndAreTaken() {
        // Entering the dungeon starts objectives from the contracts held.
        List<String> out = as("O1", "!give Test_Objective_Contract 3", "!give Test_Objective_Escape_Contract",
                "!world " + TestHost.dungeonWorldName(), "!look");

        // Two objectives in the contract's pool, so one of three contracts stays; weight 0 never wins.
        assertEquals(List.of("objective Test_Objective_Escape", "objective Test_Objective_Relics", "objective Test_Objective_Shrines"), objectives(out));
        // The one plain contract that was not used stays in hotbar slot 2.
        assertTrue(out.contains("    hotbar [2:1x Test_Objective_Contract]"));

        // A stack counts each of its contracts and gives up one for each objective started.
        out = as("O1b", "!give Test_Objective_Stacked_Contract 3", "!world " + TestHost.dungeonWorldName(), "!look");
        assertEquals(List.of("objective Test_Objective_Relics", "objective Test_Objective_Shrines"), objectives(out));
        // Three contracts in one stack give two objectives and leave a stack of one.
        assertTrue(out.contains("    hotbar [0:1x Test_Objective_Stacked_Contract]"), out.toString());
    }

    @Test
    void readyOutsideADungeonCompletesLeaveTasksAndCancelsTheRest() {
        String dungeon = TestHost.dungeonWorldName();
        // The player enters the dungeon and returns to their town, so the ready happens outside a
        // dungeon.
        List<String> out = as("O2", "!give Test_Objective_Contract", "!give Test_Objective_Escape_Contract",
                "!world " + dungeon, "!world town-O2", "!look");
        assertEquals(List.of(), objectives(out));
        assertTrue(out.contains(REWARD), "only the escape contract pays");

        // An objective whose data is not loaded (its player was offline) is cancelled.
        out = as("O2b", "!give Test_Objective_Escape_Contract", "!world " + dungeon, "!quit", "!as O2", "!as O2b", "!look");
        assertEquals(List.of(), objectives(out));
        assertFalse(out.stream().anyMatch(line -> line.contains("Test_Objective_Token")));
    }

    @Test
    void leaveInstanceCancelsWhenDrainedAndCompletesOnAnOwnLeave() {
        String dungeon = TestHost.dungeonWorldName();
        // The dungeon is closed while the player is inside, and the escape objective ends without
        // a reward.
        List<String> out = as("O3", "!give Test_Objective_Escape_Contract", "!world " + dungeon, "!close " + dungeon, "!look");
        assertEquals(List.of(), objectives(out));
        assertFalse(out.stream().anyMatch(line -> line.contains("Test_Objective_Token")));

        // A second escape contract, this time leaving normally to "default", prints the task line
        // and pays the reward.
        out = TestHost.run("!give Test_Objective_Escape_Contract", "!world " + TestHost.dungeonWorldName(), "!world default", "!look");
        assertTrue(out.contains("  [objective task O3] server.objectives.Test_Objective_Escape.taskSet.0.task.0 0/1"));
        assertTrue(out.contains(REWARD));
    }

    @Test
    void dyingInTheDungeonForfeitsTheContract() {
        // 500 damage kills the player in the dungeon; after the respawn and the return to town,
        // there is neither an objective nor a reward.
        List<String> out = as("O7", "!give Test_Objective_Escape_Contract", "!world " + TestHost.dungeonWorldName(),
                "!hit me me 500", "!respawn", "!world town-O7", "!look");
        assertEquals(List.of(), objectives(out));
        assertFalse(out.stream().anyMatch(line -> line.contains("Test_Objective_Token")));

        // A death while no contract waits on a leave forfeits no later contract.
        out = as("O7b", "!give Test_Objective_Contract", "!world " + TestHost.dungeonWorldName(), "!hit me me 500", "!respawn",
                "!world town-O7b", "!give Test_Objective_Escape_Contract", "!world " + TestHost.dungeonWorldName(), "!world town-O7b", "!look");
        assertEquals(List.of(), objectives(out));
        assertTrue(out.contains(REWARD));
    }

    @Test
    void aBlockCountsOncePerPlayerAcrossItsReload() {
        String dungeon = TestHost.dungeonWorldName();
        as("O4b", "!give Test_Objective_Contract 2", "!world " + dungeon);
        // Two players hold shrine objectives in the same dungeon; this one uses shrine 1 twice,
        // reloads it, and uses it again.
        List<String> out = as("O4", "!give Test_Objective_Contract 2", "!world " + dungeon,
                "!block 1 64 1 Test_Objective_Shrine", "!block 2 64 1 Test_Objective_Shrine",
                "!useblock 1 64 1", "!useblock 1 64 1", "!reload 1 64 1", "!useblock 1 64 1");
        // All of that adds only one progress step, 1/2.
        assertEquals(List.of("  [objective task O4] server.objectives.Test_Objective_Shrines.taskSet.0.task.0 1/2"),
                out.stream().filter(line -> line.contains("Test_Objective_Shrines.taskSet.0.task.0")).toList());

        // The same shrine still counts for the other player, because counting is per player; the
        // second shrine brings this player to 2/2.
        out = TestHost.run("!as O4b", "!useblock 1 64 1", "!as O4", "!useblock 2 64 1");
        assertTrue(out.contains("  [objective task O4b] server.objectives.Test_Objective_Shrines.taskSet.0.task.0 1/2"));
        assertTrue(out.contains("  [objective task O4] server.objectives.Test_Objective_Shrines.taskSet.0.task.0 2/2"));

        // Two uses of a block that has no UseOnceBlock yet, before the world runs their queued work, count once.
        as("O4c", "!give Test_Objective_Contract 2", "!world " + TestHost.dungeonWorldName(), "!block 3 64 1 Test_Objective_Shrine_Bare");
        var ref = TestHost.playerRef("O4c").getReference();
        // Both calls go straight to BlockModule without a tick in between, so both uses are queued
        // before the world handles them.
        BlockModule.useBlock(ref, InteractionType.Use, 3, 64, 1);
        BlockModule.useBlock(ref, InteractionType.Use, 3, 64, 1);
        assertEquals(List.of("  [objective task O4c] server.objectives.Test_Objective_Shrines.taskSet.0.task.0 1/2"),
                TestHost.run("!tick 1").stream().filter(line -> line.contains("Test_Objective_Shrines.taskSet.0.task.0")).toList());
    }

    @Test
    void eachTaskFormMatchesWhatItNamesAndOnlyOneFormIsAllowed() throws Exception {
        // The Relics task set holds three tasks, each naming blocks in a different form.
        var relics = ObjectiveAsset.getAssetMap().getAsset("Test_Objective_Relics").getTaskSets()[0].getTasks();
        var itemId = (UseBlockOnceObjectiveTaskAsset) relics[0];
        var blockSet = (UseBlockOnceObjectiveTaskAsset) relics[1];
        var blockTag = (UseBlockOnceObjectiveTaskAsset) relics[2];
        var blockTypes = (UseBlockOnceObjectiveTaskAsset) ObjectiveAsset.getAssetMap().getAsset("Test_Objective_Shrines").getTaskSets()[0].getTasks()[0];
        // The item-id form matches only the block it names.
        assertEquals(List.of(true, false), List.of(itemId.matchesBlockTypeKey("Test_Objective_Altar"), itemId.matchesBlockTypeKey("Test_Objective_Shrine")));
        assertEquals(List.of(true, false), List.of(blockSet.matchesBlockTypeKey("Test_Objective_Pillar"), blockSet.matchesBlockTypeKey("Test_Objective_Altar")));
        // The tag is the block's item's: the altar's item is the shrine.
        assertEquals(List.of(true, true, false), List.of(blockTag.matchesBlockTypeKey("Test_Objective_Shrine"),
                blockTag.matchesBlockTypeKey("Test_Objective_Altar"), blockTag.matchesBlockTypeKey("Test_Objective_Pillar")));
        // The block-types form matches the shrine but not the altar.
        assertEquals(List.of(true, false), List.of(blockTypes.matchesBlockTypeKey("Test_Objective_Shrine"), blockTypes.matchesBlockTypeKey("Test_Objective_Altar")));

        // A task that names two forms at once.
        var twoForms = RawJsonReader.parse("{\"ItemId\": \"Test_Objective_Altar\", \"BlockSet\": \"Test_Objective_Relics\"}");
        // Decoding rejects it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> UseBlockOnceObjectiveTaskAsset.CODEC.decode(twoForms, new ExtraInfo()));
    }

    @Test
    void rewardsFillTheInventoryThenDropWithHistoryAndNotification() {
        // The stone stack takes up inventory space, so the reward cannot all fit.
        List<String> out = as("O5", "!give Test_Objective_Escape_Contract", "!give Test_Objective_Stone 44", "!world " + TestHost.dungeonWorldName());
        PlayerRef playerRef = TestHost.playerRef("O5");
        var ref = playerRef.getReference();
        // The objective is read while it is still active: the player's first active objective UUID
        // is looked up in the plugin's data store.
        Objective objective = ObjectivePlugin.get().getObjectiveDataStore().getObjective(
                ref.getStore().getComponent(ref, Player.getComponentType()).getPlayerConfigData().getActiveObjectiveUUIDs().iterator().next());

        out = TestHost.run("!world town-O5", "!look");
        // The notification reports the full 15 tokens.
        assertTrue(out.contains("  [notification O5] server.objectives.itemObjectiveCompletion {item=server.items.Test_Objective_Token.name} (15x Test_Objective_Token)"));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("    hotbar [0:10x Test_Objective_Token, 1:1x Test_Objective_Stone")));
        // The part that did not fit, 5 tokens, is dropped as an item entity.
        assertTrue(out.stream().anyMatch(line -> line.matches("    #\\d+ item 5x Test_Objective_Token at .*")));
        // The history records all 15 tokens, including the dropped ones.
        assertEquals(List.of(new ItemObjectiveRewardHistoryData("Test_Objective_Token", 15)),
                objective.getObjectiveHistoryData().getRewardsForPlayerUUID(playerRef.getUuid()));
    }

    @Test
    void readyRemovesObjectivesWhoseWorldIsGone() {
        String gone = TestHost.dungeonWorldName();
        String kept = TestHost.dungeonWorldName();
        // The player starts an escape objective in one dungeon and a plain one in a second, then
        // quits; another player closes the second dungeon and moves on.
        as("O6", "!give Test_Objective_Escape_Contract", "!world " + kept, "!give Test_Objective_Contract", "!world " + gone,
                "!as O6b", "!as O6", "!quit", "!as O6b", "!close " + gone, "!world " + TestHost.dungeonWorldName());

        // Logging the first player back in shows what the ready left behind.
        List<String> out = TestHost.run("!as O6", "!look");
        // Only the escape objective of the world that still stands is left (not loaded: its player was offline).
        assertEquals(List.of("objective (not loaded)"), objectives(out));
    }
}
