/*
 * Exercises saddle-summoned mounts and the exit scroll by mixing host commands with direct reads
 * and writes of entity components. newPlayer gives each test a fresh player and a world of the
 * same name, so the helpers can pass the player name as the world name when they look up the
 * single mount. A listener registered once in boot appends every dungeon-completed event to the
 * static COMPLETED list. The scroll tests clear that list right before acting, because events from
 * earlier tests stay in it.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.api.DungeonCompletedEvent;
import com.evvoria.dungeonframework.api.DungeonFrameworkAPIProvider;
import com.evvoria.dungeonframework.features.mounts.SummonedMountComponent;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.zalvitra.majordungeons.FamiliarTest.assertNear;
import static com.zalvitra.majordungeons.FamiliarTest.only;
import static com.zalvitra.majordungeons.FamiliarTest.position;
import static com.zalvitra.majordungeons.FamiliarTest.spawned;
import static com.zalvitra.majordungeons.FamiliarTest.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C8-C10: mounts summoned by a saddle, what ends their ride, and the exit scroll. */
class MountTest {
    /**
     * Shared by all tests and filled only by the listener; nothing empties it except the explicit
     * clears in the scroll tests.
     */
    private static final List<DungeonCompletedEvent> COMPLETED = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
        // The method reference appends each completed event to COMPLETED.
        DungeonFrameworkAPIProvider.get().addDungeonCompletedListener(COMPLETED::add);
    }

    /** A new player of that name, alone at 0 64 0 in a new world of the same name, with the saddle and the exit scroll. */
    private static String newPlayer(String name) {
        // The world, position and items apply to the player created by the "!as" before them, so
        // the order of these commands matters.
        TestHost.run("!as " + name, "!world " + name, "!pos 0 64 0", "!give Test_Mount_Horse_Saddle", "!give Test_Mount_Exit_Scroll");
        return name;
    }

    /** Summons the mount (it is bound on the tick after the use) and returns it, the one summoned mount of the world. */
    private static Ref<EntityStore> summon(String name) {
        TestHost.run("!use Test_Mount_Horse_Saddle", "!tick 1");
        // mount() is given the player's name as a world name, which matches only because newPlayer
        // names the world after the player.
        return mount(name);
    }

    private static Ref<EntityStore> mount(String world) {
        // Looks up the mount through FamiliarTest.only, using the world's store and the
        // summoned-mount component type.
        return only(world, SummonedMountComponent.getComponentType());
    }

    private static boolean noMount(String world) {
        // True when the world's store holds no entity with a SummonedMountComponent.
        return store(world).getEntities(SummonedMountComponent.getComponentType()).isEmpty();
    }

    /**
     * The network id, which Player.getMountEntityId reports for a ridden mount and "!hit" takes as
     * a target.
     */
    private static int number(Ref<EntityStore> ref) {
        return ref.getStore().getComponent(ref, NetworkId.getComponentType()).getId();
    }

    /**
     * Returns the player's mount entity id; the tests expect 0 when the player is not riding.
     */
    private static int riding(String name) {
        Ref<EntityStore> ref = TestHost.playerRef(name).getReference();
        return ref.getStore().getComponent(ref, Player.getComponentType()).getMountEntityId();
    }

    private static String movement(String name) {
        Ref<EntityStore> ref = TestHost.playerRef(name).getReference();
        // The id of the player's movement settings: the riding profile while mounted and "Default"
        // otherwise.
        return ref.getStore().getComponent(ref, MovementManager.getComponentType()).getSettings().getId();
    }

    @Test
    void theSaddleSummonsAMountAndBindsTheRiderThenDismountsThem() {
        String name = newPlayer("C8");
        Ref<EntityStore> mount = summon(name);

        // The mount appears two blocks along x from the rider at 0 64 0.
        assertNear(2, 64, 0, position(mount), 0.001);
        assertEquals(number(mount), riding(name));
        NPCMountComponent bound = mount.getStore().getComponent(mount, NPCMountComponent.getComponentType());
        assertSame(TestHost.playerRef(name), bound.getOwnerPlayerRef());
        // The rider's anchor is 1 above the mount.
        assertEquals(1f, bound.getAnchor().y);
        assertEquals("Test_Mount_Horse_Riding", movement(name));

        // Using the saddle while riding dismounts the player instead of summoning a second mount.
        List<String> shown = TestHost.run("!use Test_Mount_Horse_Saddle");

        // A dismount is sent to the client, which shows up as a DismountNPC line.
        assertTrue(shown.stream().anyMatch(l -> l.contains("DismountNPC")), shown.toString());
        assertEquals(0, riding(name));
        assertEquals("Default", movement(name));
        // Unridden, it despawns.
        assertFalse(mount.isValid());
    }

    @Test
    void noMountWhereTheRiderDoesNotFitOrInABlacklistedWorld() {
        String name = newPlayer("C8_Refused");
        // The rider's box at the anchor, one above the spawn point 2 0 0 away.
        List<String> shown = TestHost.run("!block 2 65 0 Test_Mount_Stone", "!use Test_Mount_Horse_Saddle", "!tick 1");
        // The stone fills the rider's space, so the summon is refused with a message and no mount
        // is left in the world.
        assertTrue(shown.stream().anyMatch(l -> l.contains("There is no room for your mount here.")), shown.toString());
        assertTrue(noMount(name));

        // In a world with this name the saddle is refused, and the player stays unmounted.
        shown = TestHost.run("!world C8_Dungeon_Of_Fear_1", "!use Test_Mount_Horse_Saddle", "!tick 1");
        assertTrue(shown.stream().anyMatch(l -> l.contains("Mounts cannot be summoned in this world.")), shown.toString());
        assertTrue(noMount("C8_Dungeon_Of_Fear_1"));
        assertEquals(0, riding(name));
    }

    @Test
    void theRideEndsWhenTheRiderOrTheMountIsHitAndWhenTheRiderLeaves() {
        String name = newPlayer("C9");
        // spawned reads the spawn output and returns the attacker's id for use in "!hit".
        String attacker = spawned(TestHost.run("!spawn Test_Mount_Horse 9 64 9"));

        Ref<EntityStore> mount = summon(name);
        // A hit on the rider ends the ride and removes the mount.
        TestHost.run("!hit " + attacker + " me 5 Test_Mount_Kick");
        assertEquals(0, riding(name));
        assertFalse(mount.isValid());

        // A fresh mount is summoned for each case because the previous one is gone.
        mount = summon(name);
        TestHost.run("!hit " + attacker + " " + number(mount) + " 5 Test_Mount_Kick");
        assertEquals(0, riding(name));
        assertFalse(mount.isValid());

        mount = summon(name);
        // Changing worlds dismounts the rider, and the mount neither follows nor survives.
        List<String> shown = TestHost.run("!world C9_Next");
        assertFalse(mount.isValid());
        assertTrue(noMount(name));
        assertTrue(shown.stream().anyMatch(l -> l.contains("DismountNPC")), shown.toString());
        assertEquals(0, riding(name));
        assertEquals("Default", movement(name));
    }

    @Test
    void theMountsAnimationFollowsItsHorizontalSpeed() {
        Ref<EntityStore> mount = summon(newPlayer("C9_Animation"));
        // A ridden mount moves as its rider's client drives it: here, its velocity is set.
        Vector3d velocity = mount.getStore().getComponent(mount, Velocity.getComponentType()).getVelocity();

        // The horizontal speed is sqrt(1.5² + 2²) = 2.5 and the vertical -5 is ignored, so the
        // mount is running.
        velocity.set(1.5, -5, 2);
        TestHost.tick(1);
        MovementStates states = mount.getStore().getComponent(mount, MovementStatesComponent.getComponentType()).getMovementStates();
        assertTrue(states.running && !states.walking && !states.idle);

        // sqrt(0.6² + 0.8²) = 1.0 counts as walking, even with an upward speed of 3.
        velocity.set(0.6, 3, 0.8);
        TestHost.tick(1);
        states = mount.getStore().getComponent(mount, MovementStatesComponent.getComponentType()).getMovementStates();
        assertTrue(states.walking && !states.running && !states.idle);

        // sqrt(0.01² + 0.01²) ≈ 0.014 counts as idle, even while falling at 5.
        velocity.set(0.01, -5, 0.01);
        TestHost.tick(1);
        states = mount.getStore().getComponent(mount, MovementStatesComponent.getComponentType()).getMovementStates();
        assertTrue(states.idle && !states.walking && !states.running);
    }

    @Test
    void aTeleportToAnotherWorldLeavesTheMountWhereItIs() {
        String name = newPlayer("C9_Teleport");
        Ref<EntityStore> mount = summon(name);
        // The target world must exist before the Teleport can name it.
        Universe.get().addWorld("C9_Elsewhere");

        // Adding a Teleport component asks for a move to the other world; the checks expect the
        // mount to stay the same valid entity at its spawn point, still ridden.
        mount.getStore().addComponent(mount, Teleport.getComponentType(),
                new Teleport(Universe.get().getWorld("C9_Elsewhere"), new Vector3d(50, 70, 50), new Rotation3f()));

        assertTrue(mount.isValid());
        assertSame(mount, mount(name));
        assertNear(2, 64, 0, position(mount), 0.001);
        assertEquals(number(mount), riding(name));
    }

    @Test
    void theExitScrollCompletesTheDungeonThenLeavesIt() {
        String name = newPlayer("C10");
        String dungeon = TestHost.dungeonWorldName();
        TestHost.run("!world " + dungeon);
        // Cleared after entering the dungeon, so only events caused by the scroll are checked.
        COMPLETED.clear();

        TestHost.run("!use Test_Mount_Exit_Scroll");

        // Exactly one event, equal by value to one holding the player's UUID, the dungeon world,
        // the dungeon id and the "Default" mode.
        assertEquals(List.of(new DungeonCompletedEvent(TestHost.playerRef(name).getUuid(), dungeon, "Test_Dungeon", "Default")), COMPLETED);
        // The player is sent out of the dungeon world.
        assertFalse(TestHost.playerRef(name).getReference().getStore().getExternalData().getWorld().getName().equals(dungeon));
    }

    @Test
    void outsideADungeonTheScrollOnlyExitsAndAMountCannotUseIt() {
        String name = newPlayer("C10_Plain");
        COMPLETED.clear();
        TestHost.run("!use Test_Mount_Exit_Scroll");
        assertEquals(List.of(), COMPLETED);
        // Outside a dungeon nothing completes, but the player still leaves their own world.
        assertFalse(TestHost.playerRef(name).getReference().getStore().getExternalData().getWorld().getName().equals(name));

        String dungeon = TestHost.dungeonWorldName();
        TestHost.run("!world " + dungeon);
        // The mount is looked up in the dungeon world here, since summon passes its argument only
        // to mount().
        Ref<EntityStore> mount = summon(dungeon);
        // Runs the exit interaction's first entry directly, with the mount as the acting entity;
        // its queued changes land in this buffer.
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(mount.getStore());
        RootInteraction.getAssetMap().getAsset("Test_Mount_Exit").getInteractions()[0].execute(InteractionType.Secondary,
                new InteractionContext(mount, null, null, null, -1, null).withCommandBuffer(buffer), new CooldownHandler());
        // Applies the queued changes, so the checks below would see any removal or completion the
        // interaction caused.
        buffer.flush();

        assertEquals(List.of(), COMPLETED);
        // The mount is still the same entity in the dungeon, and no completion was recorded.
        assertSame(mount, mount(dungeon));
    }
}
