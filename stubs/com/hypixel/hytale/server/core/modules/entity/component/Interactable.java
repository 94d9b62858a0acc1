// Part of the stand-in for the game server API: the Interactable marker component.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Interactable implements Component<EntityStore> {
    public static final Interactable INSTANCE = new Interactable();
    private static final ComponentType<EntityStore, Interactable> TYPE =
            EntityStore.REGISTRY.registerComponent(Interactable.class, "Interactable", null, () -> INSTANCE);

    public static ComponentType<EntityStore, Interactable> getComponentType() { return TYPE; }

    @Override
    public Interactable clone() { return this; }
}
