// Part of the stand-in for the game server API: the interaction manager component and the system that runs queued chains.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.host.InteractionHost;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InteractionModule {
    private static final InteractionModule INSTANCE = new InteractionModule();
    private final ComponentType<EntityStore, InteractionManager> interactionManagerType =
            EntityStore.REGISTRY.registerComponent(InteractionManager.class, "InteractionManager", null, InteractionManager::new);

    private InteractionModule() {
        EntityStore.REGISTRY.registerSystem(new RunQueuedChains());
        Universe.get().addPlayerSetup(holder -> holder.addComponent(interactionManagerType, new InteractionManager()));
        InteractionHost.getComponentType();
    }

    public static InteractionModule get() { return INSTANCE; }

    public ComponentType<EntityStore, InteractionManager> getInteractionManagerComponent() { return interactionManagerType; }

    /** Runs each entity's queued interaction chains. */
    public static final class RunQueuedChains extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return get().interactionManagerType;
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            chunk.getComponent(index, get().interactionManagerType).runQueued(commandBuffer);
        }
    }
}
