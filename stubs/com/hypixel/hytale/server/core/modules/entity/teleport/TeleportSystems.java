// Part of the stand-in for the game server API: the system that carries out a Teleport.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class TeleportSystems {
    private TeleportSystems() {
    }

    /**
     * When an entity gets a Teleport: its transform takes the Teleport's position and rotation, the Teleport is
     * removed, and when the Teleport names another world the entity moves there (a player through the Universe).
     */
    public static final class MoveSystem extends RefChangeSystem<EntityStore, Teleport> {
        @Override
        public ComponentType<EntityStore, Teleport> componentType() {
            return Teleport.getComponentType();
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(Teleport.getComponentType(), TransformComponent.getComponentType());
        }

        @Override
        public void onComponentAdded(Ref<EntityStore> ref, Teleport teleport, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            commandBuffer.run(s -> move(ref, teleport, s));
        }

        @Override
        public void onComponentSet(Ref<EntityStore> ref, Teleport oldComponent, Teleport teleport, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            commandBuffer.run(s -> move(ref, teleport, s));
        }

        @Override
        public void onComponentRemoved(Ref<EntityStore> ref, Teleport component, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        }

        private static void move(Ref<EntityStore> ref, Teleport teleport, Store<EntityStore> store) {
            if (!ref.isValid() || store.getComponent(ref, Teleport.getComponentType()) != teleport) return;
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (teleport.getPosition() != null) transform.getPosition().set(teleport.getPosition());
            if (teleport.getRotation() != null) {
                transform.getRotation().setX(teleport.getRotation().x());
                transform.getRotation().setY(teleport.getRotation().y());
                transform.getRotation().setZ(teleport.getRotation().z());
            }
            store.removeComponent(ref, Teleport.getComponentType());
            World target = teleport.getWorld();
            if (target == null || target == store.getExternalData().getWorld() || !ref.isValid()) return;
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null) {
                Universe.get().movePlayer(playerRef, target, false);
            } else {
                Holder<EntityStore> holder = store.removeEntity(ref, RemoveReason.UNLOAD);
                if (holder != null) target.getEntityStore().getStore().addEntity(holder, AddReason.LOAD);
            }
        }
    }
}
