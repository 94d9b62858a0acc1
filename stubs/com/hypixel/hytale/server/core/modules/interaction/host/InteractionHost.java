// Part of the stand-in for the game server API: a short-lived entity that runs an interaction chain where it stands.
package com.hypixel.hytale.server.core.modules.interaction.host;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.interactions.NPCInteractionSimulationHandler;

import org.joml.Vector3d;

public class InteractionHost implements Component<EntityStore> {
    private static final ComponentType<EntityStore, InteractionHost> TYPE =
            EntityStore.REGISTRY.registerComponent(InteractionHost.class, "InteractionHost", null, null);

    static {
        EntityStore.REGISTRY.registerSystem(new Lifetime());
    }

    private float secondsLeft;
    private InteractionChain chain;

    public InteractionHost(float lifetimeSeconds) {
        this.secondsLeft = lifetimeSeconds;
    }

    public static ComponentType<EntityStore, InteractionHost> getComponentType() { return TYPE; }

    public static Ref<EntityStore> spawnHost(Store<EntityStore> store, Vector3d position, Rotation3f rotation, float lifetimeSeconds,
                                             NPCInteractionSimulationHandler handler) {
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(NetworkId.getComponentType(), new NetworkId());
        holder.addComponent(TYPE, new InteractionHost(lifetimeSeconds));
        holder.addComponent(InteractionModule.get().getInteractionManagerComponent(), new InteractionManager());
        return store.addEntity(holder, AddReason.SPAWN);
    }

    public InteractionChain getChain() { return chain; }

    public void setChain(InteractionChain chain) { this.chain = chain; }

    @Override
    public InteractionHost clone() { return this; }

    /** Removes a host once its lifetime is over. */
    public static final class Lifetime extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() { return TYPE; }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            InteractionHost host = chunk.getComponent(index, TYPE);
            host.secondsLeft -= dt;
            if (host.secondsLeft <= 0) commandBuffer.removeEntity(chunk.getReferenceTo(index), RemoveReason.REMOVE);
        }
    }
}
