// Part of the stand-in for the game server API: instance worlds: the "ExitInstance" interaction and removal once a condition holds.
package com.hypixel.hytale.builtin.instances;

import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.interactions.ExitInstanceInteraction;
import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InstancesPlugin {
    private static final InstancesPlugin INSTANCE = new InstancesPlugin();

    private InstancesPlugin() {
        Interaction.CODEC.register("ExitInstance", ExitInstanceInteraction.class, ExitInstanceInteraction.CODEC);
        EntityStore.REGISTRY.registerSystem(new RemoveInstances());
    }

    public static InstancesPlugin get() { return INSTANCE; }

    /** The world to leave {@code world} for: the one it was entered from, else the first other world; null when none. */
    public static World getReturnWorld(World world) {
        String name = InstanceWorldConfig.ensureAndGet(world.getWorldConfig()).getReturnWorld();
        World target = name == null ? null : Universe.get().getWorld(name);
        if (target != null && target.isAlive() && target != world) return target;
        for (World candidate : Universe.get().getWorlds().values()) {
            if (candidate != world) return candidate;
        }
        return null;
    }

    /** Moves the player from their world to its return world; false when there is none. */
    public static boolean exitInstance(PlayerRef playerRef) {
        if (playerRef.getReference() == null) return false;
        World world = playerRef.getReference().getStore().getExternalData().getWorld();
        World target = getReturnWorld(world);
        if (target == null) return false;
        Universe.get().movePlayer(playerRef, target, false);
        return true;
    }

    /** Removes (at its next tick) an instance world one of whose removal conditions holds. */
    public static final class RemoveInstances extends TickingSystem<EntityStore> {
        @Override
        public void tick(float dt, int systemIndex, Store<EntityStore> store) {
            World world = store.getExternalData().getWorld();
            for (RemovalCondition condition : InstanceWorldConfig.ensureAndGet(world.getWorldConfig()).getRemovalConditions()) {
                if (condition.shouldBeRemoved(world)) {
                    World fallback = getReturnWorld(world);
                    if (fallback != null) world.execute(() -> {
                        if (world.isAlive()) Universe.get().removeWorld(world, fallback);
                    });
                    return;
                }
            }
        }
    }
}
