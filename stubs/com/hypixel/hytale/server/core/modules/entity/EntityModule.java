// Part of the stand-in for the game server API: entity basics: viewers, UUIDs and the player spatial resource.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();
    private final ComponentType<EntityStore, EntityTrackerSystems.EntityViewer> entityViewerType =
            EntityStore.REGISTRY.registerComponent(EntityTrackerSystems.EntityViewer.class, "EntityViewer", null, EntityTrackerSystems.EntityViewer::new);
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatialType = new ResourceType<>(SpatialResource::new);

    private EntityModule() {
        EntityStore.REGISTRY.registerSystem(new PlayerSpatialSystem());
        EntityStore.REGISTRY.registerSystem(new EntityTrackerSystems.CollectVisible());
        Universe.get().addPlayerSetup(holder -> holder.addComponent(entityViewerType, new EntityTrackerSystems.EntityViewer()));
    }

    public static EntityModule get() { return INSTANCE; }

    public ComponentType<EntityStore, EntityTrackerSystems.EntityViewer> getEntityViewerComponentType() { return entityViewerType; }

    public ComponentType<EntityStore, UUIDComponent> getUuidComponentType() { return UUIDComponent.getComponentType(); }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() { return playerSpatialType; }

    /** Refreshes the player spatial resource from the players' positions each tick. */
    public static final class PlayerSpatialSystem extends TickingSystem<EntityStore> {
        @Override
        public void tick(float dt, int systemIndex, Store<EntityStore> store) {
            SpatialResource.SpatialStructure<Ref<EntityStore>> structure = store.getResource(get().playerSpatialType).getSpatialStructure();
            structure.clear();
            for (Ref<EntityStore> ref : store.getEntities(com.hypixel.hytale.component.query.Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType()))) {
                structure.add(ref, store.getComponent(ref, TransformComponent.getComponentType()).getPosition());
            }
        }
    }
}
