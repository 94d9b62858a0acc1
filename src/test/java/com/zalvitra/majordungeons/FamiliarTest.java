/*
 * Plays out familiar scenarios through TestHost. Each test makes its own named player in a world
 * of the same name, uses whistle items, moves the player and ticks the server. It then inspects
 * the familiar entities in that world's entity store and the PlayerFamiliarComponent saved on the
 * player. Some tests skip the whistle and spawn familiars directly with FamiliarUtil to test the
 * removal rules for strays and duplicates.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.features.familiars.FamiliarRegistry;
import com.evvoria.dungeonframework.features.familiars.FamiliarUtil;
import com.evvoria.dungeonframework.features.familiars.component.FamiliarComponent;
import com.evvoria.dungeonframework.features.familiars.component.PlayerFamiliarComponent;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import stubhost.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C1-C7: familiars summoned by a whistle, following their owner, and kept across death, respawn and world moves. */
class FamiliarTest {

    @BeforeAll
    static void boot() throws Exception {
        Path data = Files.createTempDirectory("md-data");
        // Worlds whose names match *Arena* refuse familiars, which the moves to C1_Arena and
        // C7_Arena rely on.
        Files.writeString(data.resolve("FrameworkConfig.json"), "{ \"FamiliarsWorldBlacklist\": [\"*Arena*\"] }");
        TestHost.boot(data);
    }

    /** A new player of that name, alone at 0 64 0 in a new world of the same name, with both whistles. */
    static String newPlayer(String name) {
        // One world per player keeps each test's familiar count apart from the others.
        TestHost.run("!as " + name, "!world " + name, "!pos 0 64 0",
                "!give Test_Familiar_Sprite_Whistle", "!give Test_Familiar_Bat_Whistle");
        return name;
    }

    static Store<EntityStore> store(String world) {
        return Universe.get().getWorld(world).getEntityStore().getStore();
    }

    static Vector3d position(Ref<EntityStore> ref) {
        return ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition();
    }

    static void assertNear(double x, double y, double z, Vector3d actual, double within) {
        // Compares the straight-line distance over all three axes with the allowed slack.
        assertTrue(actual.distance(x, y, z) <= within, "expected near " + x + " " + y + " " + z + ", was " + actual);
    }

    /** The number !spawn printed. */
    static String spawned(List<String> shown) {
        // The id is the second word of the trimmed [spawned] line.
        return shown.stream().filter(l -> l.contains("[spawned]")).findFirst().orElseThrow().trim().split(" ")[1];
    }

    /** The one entity of the world that has the component. */
    static Ref<EntityStore> only(String world, ComponentType<EntityStore, ?> type) {
        List<Ref<EntityStore>> all = store(world).getEntities(type);
        // Fails when the world holds no such entity or more than one, so callers can rely on
        // exactly one.
        assertEquals(1, all.size(), type.getTypeClass().getSimpleName() + " entities in " + world);
        return all.get(0);
    }

    private static Ref<EntityStore> familiar(String world) {
        return only(world, FamiliarComponent.getComponentType());
    }

    private static boolean noFamiliar(String world) {
        return store(world).getEntities(FamiliarComponent.getComponentType()).isEmpty();
    }

    private static String familiarId(Ref<EntityStore> ref) {
        return ref.getStore().getComponent(ref, FamiliarComponent.getComponentType()).getFamiliarId();
    }

    private static PlayerFamiliarComponent saved(String name) {
        // The saved component sits on the player entity, so it outlives the familiar's removal.
        Ref<EntityStore> ref = TestHost.playerRef(name).getReference();
        return ref.getStore().getComponent(ref, PlayerFamiliarComponent.getComponentType());
    }

    @Test
    void theWhistleSpawnsTheFamiliarTogglesItOffAndSwapsIt() {
        String name = newPlayer("C1");
        TestHost.run("!use Test_Familiar_Sprite_Whistle");

        Ref<EntityStore> sprite = familiar(name);
        assertEquals("Test_Familiar_Sprite", familiarId(sprite));
        // The familiar records the summoning player's UUID as its owner.
        assertEquals(TestHost.playerRef(name).getUuid(), sprite.getStore().getComponent(sprite, FamiliarComponent.getComponentType()).getOwnerUuid());
        assertNotNull(sprite.getStore().getComponent(sprite, Invulnerable.getComponentType()));
        assertNotNull(sprite.getStore().getComponent(sprite, Intangible.getComponentType()));
        // At the asset's TeleportOffset (1, 0, 2) from the owner.
        assertNear(1, 64, 2, position(sprite), 0.1);

        TestHost.run("!use Test_Familiar_Bat_Whistle");
        // The other whistle replaces the familiar instead of adding a second one: the sprite's ref
        // is gone and the only familiar left is the bat.
        assertFalse(sprite.isValid());
        assertEquals("Test_Familiar_Bat", familiarId(familiar(name)));

        TestHost.run("!use Test_Familiar_Bat_Whistle");
        // Using the whistle of the active familiar dismisses it and clears the saved id.
        assertTrue(noFamiliar(name));
        assertNull(saved(name).getActiveFamiliarId());
    }

    @Test
    void theFamiliarAppearsOnTheTargetedBlockOrAboveAWall() {
        String name = newPlayer("C1_Target");
        TestHost.run("!use Test_Familiar_Sprite_Whistle 3 63 -2");
        // Aiming at block 3 63 -2 puts the familiar on top of it at the block centre, 3.5 64 -1.5.
        assertNear(3.5, 64, -1.5, position(familiar(name)), 0.15);

        // The first use dismisses the familiar. Stone then fills 1 64 2, which is the owner's spot
        // plus the TeleportOffset, so the next summon lands one block higher at 1 65 2.
        TestHost.run("!use Test_Familiar_Sprite_Whistle", "!block 1 64 2 Test_Mount_Stone", "!use Test_Familiar_Sprite_Whistle");
        assertNear(1, 65, 2, position(familiar(name)), 0.1);
    }

    @Test
    void theWhistlesEffectsPlayWhereTheFamiliarAppearsAndLeaves() {
        newPlayer("C1_Effects");
        String spawn = String.join("\n", TestHost.run("!use Test_Familiar_Sprite_Whistle 3 63 -2"));
        // The particles play at the exact spawn point, 3.5 64 -1.5, while the sound line below
        // gives 3 64 -2.
        assertTrue(spawn.contains("particleSystemId=Test_Familiar_Sparkle, position=( 3.500E+0  6.400E+1 -1.500E+0)"), spawn);
        // The sound at the block the familiar appears in.
        assertTrue(spawn.contains("[sound C1_Effects] Test_Familiar_Chime at 3.00 64.00 -2.00"), spawn);

        String despawn = String.join("\n", TestHost.run("!use Test_Familiar_Sprite_Whistle"));
        assertTrue(despawn.contains("particleSystemId=Test_Familiar_Puff"), despawn);
        // Its despawn sound names no sound event: none is played.
        assertFalse(despawn.contains("[sound"), despawn);
    }

    @Test
    void aBlacklistedWorldRefusesTheWhistleAndGetsNoFamiliarBack() {
        String name = newPlayer("C1_Blocked");
        // The familiar is summoned in the player's own world first, so there is a saved id to
        // keep.
        TestHost.run("!use Test_Familiar_Sprite_Whistle");

        List<String> shown = TestHost.run("!world C1_Arena", "!use Test_Familiar_Sprite_Whistle");

        assertTrue(shown.stream().anyMatch(l -> l.contains("Familiars cannot be summoned in this world.")), shown.toString());
        assertTrue(noFamiliar("C1_Arena"));
        // Neither toggled off there nor forgotten: it is back in a world that allows it.
        assertEquals("Test_Familiar_Sprite", saved(name).getActiveFamiliarId());
        TestHost.run("!world " + name);
        // Going back to an allowed world restores the saved familiar without another use of the
        // whistle.
        assertEquals("Test_Familiar_Sprite", familiarId(familiar(name)));
    }

    @Test
    void theFamiliarWalksAfterItsOwnerAndIsBroughtBackPastItsLeash() {
        String name = newPlayer("C2");
        // Ninety ticks give the familiar time to walk after the owner at 6 64 0.
        TestHost.run("!use Test_Familiar_Sprite_Whistle", "!pos 6 64 0", "!tick 90");

        Vector3d walked = position(familiar(name));
        // Only horizontal distance counts: the x difference and z, since the owner is at z 0.
        double distance = Math.hypot(6 - walked.x, walked.z);
        assertTrue(distance > 1.9 && distance < 2.1, "stops at its follow radius, was " + distance);

        // Some 12 blocks away is past the asset's horizontal leash of 8.
        TestHost.run("!pos 6 64 12");
        // The owner moved 12 along z, so the familiar is placed at the owner plus (1, 0, 2), which
        // is 7 64 14.
        assertNear(7, 64, 14, position(familiar(name)), 0.01);
    }

    @Test
    void aFamiliarWhoseOwnerIsNotInItsWorldIsRemoved() {
        String name = newPlayer("C2_Stray");
        // The familiar is spawned for a random UUID that belongs to no player in the world.
        Ref<EntityStore> stray = FamiliarUtil.spawnFamiliarEntity(store(name), UUID.randomUUID(), "Test_Familiar_Sprite", new Vector3d(2, 64, 2));
        assertTrue(stray.isValid());
        // One tick is enough for the familiar with no owner present to be removed.
        TestHost.tick(1);
        assertFalse(stray.isValid());
    }

    @Test
    void aFlyingFamiliarUsesItsAssetsHoverSpeedAndLeash() {
        String name = newPlayer("C3");
        TestHost.run("!use Test_Familiar_Bat_Whistle", "!tick 150");
        // The interaction's SpawnOffset (-1, 1, 0), then up to HoverHeightOffset 2 above the owner.
        assertNear(-1, 66, 0, position(familiar(name)), 0.05);

        // 11 blocks is inside the scalar leash of 12: it flies, at MaxHorizontalSpeed 3.
        TestHost.run("!pos 10 64 0");
        // There is no teleport here: the familiar has moved only 0.1 on x from -1 toward the owner
        // and keeps its hover height.
        assertNear(-0.9, 66, 0, position(familiar(name)), 0.01);

        // From about -0.9 the owner is now 14.9 away along x, which is past the leash of 12.
        TestHost.run("!pos 14 64 0");
        // Past the leash: beside the owner at the default TeleportOffset (1.5, 0.5, 1.5).
        assertNear(15.5, 64.5, 1.5, position(familiar(name)), 0.01);
    }

    @Test
    void theOwnersDeathTakesTheFamiliarAndTheRespawnBringsItBack() {
        String name = newPlayer("C4");
        // The horse's id comes from the spawn reply, so the horse can be named as the attacker.
        String horse = spawned(TestHost.run("!use Test_Familiar_Sprite_Whistle", "!spawn Test_Mount_Horse 9 64 9"));

        // A hit of 500 from the horse kills the owner. The familiar goes, but the saved id stays.
        TestHost.run("!hit " + horse + " me 500 Test_Mount_Kick");
        assertTrue(noFamiliar(name));
        assertEquals("Test_Familiar_Sprite", saved(name).getActiveFamiliarId());

        TestHost.run("!respawn");
        Ref<EntityStore> back = familiar(name);
        assertEquals("Test_Familiar_Sprite", familiarId(back));
        // The familiar comes back at 0 64 0, and the saved ref is updated to the new entity.
        assertNear(0, 64, 0, position(back), 0.01);
        assertSame(back, saved(name).getFamiliarRef());
    }

    @Test
    void readyInAnotherWorldRestoresTheSavedFamiliar() {
        newPlayer("C5");
        // Moving to a new world brings the bat along without any use of the whistle.
        TestHost.run("!use Test_Familiar_Bat_Whistle", "!world C5_Next");
        assertEquals("Test_Familiar_Bat", familiarId(familiar("C5_Next")));
    }

    @Test
    void readyReusesAFamiliarAlreadyThere() {
        String name = newPlayer("C5_Reuse");
        TestHost.run("!use Test_Familiar_Bat_Whistle");
        // The target world is created before the move so a familiar can be placed in it first.
        Universe.get().addWorld("C5_Reuse_Next");
        // One of this owner's, kept by the world among its entities.
        Ref<EntityStore> there = FamiliarUtil.spawnFamiliarEntity(store("C5_Reuse_Next"), TestHost.playerRef(name).getUuid(), "Test_Familiar_Bat", new Vector3d(5, 64, 5));

        // The player is moved directly and given one tick to settle in the new world.
        StandInServer.moveTo(TestHost.playerRef(name), "C5_Reuse_Next");
        TestHost.tick(1);

        // The familiar already in the world is adopted: the world still holds exactly one, and the
        // saved ref points to it.
        assertSame(there, familiar("C5_Reuse_Next"));
        assertSame(there, saved(name).getFamiliarRef());
    }

    @Test
    void aSecondFamiliarForTheSameOwnerIsRemoved() {
        String name = newPlayer("C6");
        TestHost.run("!use Test_Familiar_Sprite_Whistle");
        Ref<EntityStore> first = familiar(name);

        Ref<EntityStore> second = FamiliarUtil.spawnFamiliarEntity(store(name), TestHost.playerRef(name).getUuid(), "Test_Familiar_Bat", new Vector3d(3, 64, 3));

        // The second familiar is removed at once, before any tick, because the owner already has
        // one in this world.
        assertFalse(second.isValid());
        assertSame(first, familiar(name));
        // FamiliarRegistry still maps the owner in this store to the first familiar.
        assertSame(first, FamiliarRegistry.get(TestHost.playerRef(name).getUuid(), store(name)));
    }

    @Test
    void leavingTheWorldRemovesTheFamiliarAndKeepsTheSavedId() {
        String name = newPlayer("C7");
        TestHost.run("!use Test_Familiar_Sprite_Whistle");
        Ref<EntityStore> left = familiar(name);

        // Into a blacklisted world, where nothing is restored.
        TestHost.run("!world C7_Arena");

        // The old world's familiar entity is gone once the owner leaves.
        assertFalse(left.isValid());
        assertTrue(noFamiliar(name));
        assertEquals("Test_Familiar_Sprite", saved(name).getActiveFamiliarId());
        // The id is kept for later worlds, but the ref is cleared because nothing was restored in
        // the arena.
        assertNull(saved(name).getFamiliarRef());
    }
}
