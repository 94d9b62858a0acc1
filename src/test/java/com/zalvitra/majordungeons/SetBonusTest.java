package com.zalvitra.majordungeons;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.temporal.ChronoUnit;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** M6: armor set bonuses granted while the set is worn and its conditions hold, and again after a respawn. Each test wears as its own player. */
class SetBonusTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void aFullSetGrantsItsEffectTakingAPieceOffRemovesItAndARespawnGrantsItAgain() {
        TestHost.run("!as Knight", "!give Test_SetBonus_Helm armor");
        assertEquals("", effectsAfterASecond("Knight"));
        TestHost.run("!give Test_SetBonus_Chest armor");
        assertEquals(" effects [Test_SetBonus_Might]", effectsAfterASecond("Knight"));
        TestHost.run("!unequip Test_SetBonus_Helm");
        assertEquals("", effectsAfterASecond("Knight"));
        TestHost.run("!give Test_SetBonus_Helm armor");
        assertEquals(" effects [Test_SetBonus_Might]", effectsAfterASecond("Knight"));

        TestHost.run("!hit me me 500");
        assertEquals(" dead", effectsAfterASecond("Knight"));
        TestHost.run("!respawn");
        assertEquals(" effects [Test_SetBonus_Might]", effectsAfterASecond("Knight"));
    }

    @Test
    void anyItemOfAGroupCountsAndANightBonusNeedsTheNightAndOneOfItsMoonPhases() {
        TestHost.run("!as Monk", "!give Test_SetBonus_Helm armor", "!give Test_SetBonus_Robe armor");
        assertEquals(" effects [Test_SetBonus_Might]", effectsAfterASecond("Monk"));

        TestHost.run("!as Owl", "!give Test_SetBonus_Hood armor", "md debug moon 1");
        assertEquals("", effectsAfterASecond("Owl"));
        TestHost.run("md debug moon 2");
        assertEquals(" effects [Test_SetBonus_Moonlit]", effectsAfterASecond("Owl"));
        // Noon of the same day: the phase still matches, but it is day.
        Store<EntityStore> store = TestHost.player.getReference().getStore();
        WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
        time.setGameTime(time.getGameTime().minus(10, ChronoUnit.HOURS), store.getExternalData().getWorld(), store);
        assertEquals(2, time.getMoonPhase());
        assertEquals("", effectsAfterASecond("Owl"));
    }

    /** What !look shows after the set bonus system's one-second interval: the player's state after the health column. */
    private static String effectsAfterASecond(String name) {
        List<String> out = TestHost.run("!tick 30", "!look");
        String row = out.stream().filter(line -> line.contains(" player " + name + " at ")).findFirst().orElseThrow();
        return row.substring(row.indexOf("/100.0") + "/100.0".length());
    }
}
