/*
 * Provides a one-instance marker component for the entity store. Its component type must be
 * registered once through setComponentType before getComponentType is used, and both methods throw
 * IllegalStateException when called out of that order.
 */
package com.evvoria.dungeonframework.features.boss;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Stateless marker component for entities spawned by a boss arena.
 * A single shared instance is used; cloning returns that instance.
 */
public final class ArenaSpawnedComponent implements Component<EntityStore> {

    public static final ArenaSpawnedComponent INSTANCE = new ArenaSpawnedComponent();

    /**
     * Decoding never creates an object: the supplier returns INSTANCE, and with no keys appended
     * there is nothing to read or write.
     */
    public static final BuilderCodec<ArenaSpawnedComponent> CODEC =
        BuilderCodec.builder(ArenaSpawnedComponent.class, () -> INSTANCE).build();

    private static ComponentType<EntityStore, ArenaSpawnedComponent> COMPONENT_TYPE;

    public static void setComponentType(@Nonnull ComponentType<EntityStore, ArenaSpawnedComponent> type) {
        // A second registration is rejected, so the first registered type stays in place.
        if (COMPONENT_TYPE != null) throw new IllegalStateException("ArenaSpawnedComponent component type already set");
        COMPONENT_TYPE = type;
    }

    @Nonnull
    public static ComponentType<EntityStore, ArenaSpawnedComponent> getComponentType() {
        if (COMPONENT_TYPE == null) throw new IllegalStateException("ArenaSpawnedComponent component type not set");
        return COMPONENT_TYPE;
    }

    private ArenaSpawnedComponent() {}

    @Override @Nonnull
    public Component<EntityStore> clone() { return INSTANCE; }
}
