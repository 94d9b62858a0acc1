/*
 * Places mimic chest blocks through host commands, uses them, and then checks both the printed
 * world listing and the components of the spawned mimic in the entity store. mimicAt finds a mimic
 * by the exact x and z of its transform, which the tests expect at the block's centre (block
 * coordinate plus 0.5). Each test therefore uses its own block position so that lookups cannot
 * pick up a mimic from another test.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.features.mimics.MimicComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** M1, M2: a mimic chest turns into its mimic when opened, and the mimic drops its drop lists when it dies. */
class MimicTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void openingAMimicChestCancelsTheOpenEmptiesTheBlockAndSpawnsTheMimicFacingAway() {
        // The chest is used twice: only the first use is cancelled and turns into a mimic, and the
        // second finds an emptied block, so exactly one cancelled line is counted.
        List<String> out = TestHost.run("!block 3 64 3 Test_Mimic_Chest", "!useblock 3 64 3", "!look", "!useblock 3 64 3");

        assertEquals(1, out.stream().filter(line -> line.equals("  [useblock] cancelled")).count(), String.join("\n", out));
        // The mimic appears at the block centre, 3 + 0.5 on x and z, with full health.
        assertTrue(out.stream().anyMatch(line -> line.endsWith(" Test_Mimic_Beast at 3.50 64.00 3.50 health 20.0/20.0")), String.join("\n", out));
        Ref<EntityStore> mimic = mimicAt(3.5, 3.5);
        Store<EntityStore> store = mimic.getStore();
        // A yaw of pi is half a turn, which is the facing-away of the test name; the 1e-6
        // tolerance covers the float cast.
        assertEquals((float) Math.PI, store.getComponent(mimic, TransformComponent.getComponentType()).getRotation().y(), 1e-6);
        // The chest's drop list ids are carried onto the mimic's MimicComponent.
        assertArrayEquals(new String[] {"Test_Mimic_Loot"}, store.getComponent(mimic, MimicComponent.getComponentType()).getDroplists());
    }

    @Test
    void aKilledMimicDropsItsRolledDropListsWhereItDied() {
        TestHost.run("!block 6 64 6 Test_Mimic_Chest", "!useblock 6 64 6");
        // The network id is the number that "!hit" takes and that "!look" prints after "#".
        int mimic = TestHost.world.getEntityStore().getStore().getComponent(mimicAt(6.5, 6.5), NetworkId.getComponentType()).getId();

        // 100 damage is more than the 20 health, so the mimic dies.
        List<String> out = TestHost.run("!hit me " + mimic + " 100", "!look");

        assertTrue(out.contains("    #" + mimic + " Test_Mimic_Beast at 6.50 64.00 6.50 health 0.0/20.0 dead"), String.join("\n", out));
        // The rolled drop lands at the mimic's death position, here as a stack of two fangs.
        assertTrue(out.stream().anyMatch(line -> line.endsWith(" item 2x Test_Mimic_Fang at 6.50 64.00 6.50")), String.join("\n", out));
    }

    @Test
    void aPlainBlockOpensAndAMimicOfAnUnknownNpcLeavesAnEmptyBlockAndNoMimic() {
        List<String> out = TestHost.run("!block 9 64 9 Test_Beacon_Stone", "!useblock 9 64 9",
                "!block 12 64 12 Test_Mimic_Hollow", "!useblock 12 64 12", "!useblock 12 64 12", "!look");

        // Only the hollow mimic's first use is cancelled: the plain block opens normally, and the
        // second use of the emptied block is not cancelled either.
        assertEquals(1, out.stream().filter(line -> line.equals("  [useblock] cancelled")).count(), String.join("\n", out));
        // Nothing exists at the hollow block's centre, so no mimic was spawned for its unknown
        // NPC.
        assertFalse(out.stream().anyMatch(line -> line.contains(" at 12.50 64.00 12.50")), String.join("\n", out));
    }

    /**
     * Exact == on doubles works here because spawn positions are whole numbers plus 0.5, which
     * doubles hold exactly; orElseThrow fails the test when no mimic stands there.
     */
    private static Ref<EntityStore> mimicAt(double x, double z) {
        Store<EntityStore> store = TestHost.world.getEntityStore().getStore();
        return store.getEntities(MimicComponent.getComponentType()).stream().filter(ref -> {
            var position = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            return position.x == x && position.z == z;
        }).findFirst().orElseThrow();
    }
}
