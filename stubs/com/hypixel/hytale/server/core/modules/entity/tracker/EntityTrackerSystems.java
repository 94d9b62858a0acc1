// Part of the stand-in for the game server API: which entities each player sees (those within view distance).
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.LinkedHashSet;
import java.util.Set;

public final class EntityTrackerSystems {
    public static final SystemGroup<EntityStore> FIND_VISIBLE_ENTITIES_GROUP = new SystemGroup<>("FindVisibleEntities");
    public static final double VIEW_DISTANCE = 64.0;

    private EntityTrackerSystems() {
    }

    /** What one player currently sees. */
    public static class EntityViewer implements Component<EntityStore> {
        public Set<Ref<EntityStore>> visible = new LinkedHashSet<>();

        @Override
        public EntityViewer clone() {
            EntityViewer copy = new EntityViewer();
            copy.visible = new LinkedHashSet<>(visible);
            return copy;
        }
    }

    /** Fills each viewer's set with the networked entities within view distance. */
    public static class CollectVisible extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(EntityModule.get().getEntityViewerComponentType(), TransformComponent.getComponentType());
        }

        @Override
        public SystemGroup<EntityStore> getGroup() {
            return FIND_VISIBLE_ENTITIES_GROUP;
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            EntityViewer viewer = chunk.getComponent(index, EntityModule.get().getEntityViewerComponentType());
            Vector3d eye = chunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
            viewer.visible.clear();
            for (Ref<EntityStore> ref : store.getEntities(Query.and(NetworkId.getComponentType(), TransformComponent.getComponentType()))) {
                if (store.getComponent(ref, TransformComponent.getComponentType()).getPosition().distanceSquared(eye) <= VIEW_DISTANCE * VIEW_DISTANCE) {
                    viewer.visible.add(ref);
                }
            }
        }
    }
}
