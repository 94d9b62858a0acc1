/*
 * Runs the plugin's whole lifecycle on the booted host in one test. It checks what setup
 * registered and what start applied, then moves the shared player into a dungeon world so an
 * instance HUD exists. It then shuts the plugin down and checks that the HUD is gone and that
 * MajorDungeons.get throws. hostShutdown ends the plugin, so every check that needs it must come
 * before that call.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.hud.CustomInstanceHud;
import com.evvoria.dungeonframework.features.lore.LoreRegistry;
import com.evvoria.dungeonframework.features.mounts.PlayerOnlyExitInstanceInteraction;
import com.evvoria.dungeonframework.interactions.LootPackInteraction;
import com.evvoria.dungeonframework.interactions.UnlockInteraction;
import com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** P1: setup registers, start fills the lore registry and mutates shops, shutdown hides instance HUDs. */
class LifecycleTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
    }

    @Test
    void setupRegistersStartAppliesAndShutdownHidesInstanceHuds() {
        // Each interaction type name must resolve to its class in the Interaction codec.
        assertEquals(LootPackInteraction.class, Interaction.CODEC.getClassFor("LootPack"));
        assertEquals(UnlockInteraction.class, Interaction.CODEC.getClassFor("Unlock"));
        assertEquals(PlayerOnlyExitInstanceInteraction.class, Interaction.CODEC.getClassFor("ExitInstance"));
        assertNotNull(DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset("Test_Dungeon"));
        // The debug command's reply must be the only line printed.
        assertEquals(List.of("Moon set to phase 1, time advanced to hour 22 (night)"), TestHost.type("md debug moon 1"));

        assertNotNull(LoreRegistry.getById("test_series_1"));
        // One trade of the shop itself plus the two that its mutation pool adds.
        assertEquals(3, BarterShopAsset.getAssetMap().getAsset("Test_Shop").getTrades().length);

        // Entering the dungeon world first gives shutdown an instance HUD to remove.
        TestHost.enter(TestHost.dungeonWorldName());
        var ref = TestHost.player.getReference();
        HudManager huds = ref.getStore().getComponent(ref, Player.getComponentType()).getHudManager();
        assertNotNull(huds.getCustomHud(CustomInstanceHud.HUD_KEY));

        // After shutdown the same HudManager no longer holds the HUD key, and MajorDungeons.get
        // throws IllegalStateException.
        TestHost.plugin.hostShutdown();
        assertNull(huds.getCustomHud(CustomInstanceHud.HUD_KEY));
        assertThrows(IllegalStateException.class, MajorDungeons::get);
    }
}
