/*
 * Holds the droplist IDs on a spawned mimic NPC; the detection system attaches one, built from the
 * chest's MimicBlock droplists, while spawning the entity. Its component type lives in a static
 * field that must be registered before any lookup.
 */
package com.evvoria.dungeonframework.features.mimics;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * ECS Entity Component attached to a spawned mimic NPC entity.
 * Stores the droplist IDs to drop on death.
 */
public class MimicComponent implements Component<EntityStore> {

    private String[] droplists = new String[0];

    /**
     * Set once at registration: a second set throws, and any get before it throws.
     */
    private static ComponentType<EntityStore, MimicComponent> COMPONENT_TYPE;

    public MimicComponent() {}

    public MimicComponent(String[] droplists) {
        // A null argument becomes an empty array, so getDroplists never returns null.
        this.droplists = droplists != null ? droplists : new String[0];
    }

    public static void setComponentType(ComponentType<EntityStore, MimicComponent> type) {
        if (COMPONENT_TYPE != null) throw new IllegalStateException("MimicComponent component type already set");
        COMPONENT_TYPE = type;
    }

    public static ComponentType<EntityStore, MimicComponent> getComponentType() {
        if (COMPONENT_TYPE == null) throw new IllegalStateException("MimicComponent component type not set");
        return COMPONENT_TYPE;
    }

    public String[] getDroplists() { return droplists; }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Clones the array so copies don't share it.
        return new MimicComponent(droplists != null ? droplists.clone() : null);
    }
}
