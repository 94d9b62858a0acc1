// Part of the stand-in for the game server API: the Intangible marker component.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Intangible implements Component<EntityStore> {
    public static final Intangible INSTANCE = new Intangible();
    private static final ComponentType<EntityStore, Intangible> TYPE =
            EntityStore.REGISTRY.registerComponent(Intangible.class, "Intangible", null, () -> INSTANCE);

    public static ComponentType<EntityStore, Intangible> getComponentType() { return TYPE; }

    @Override
    public Intangible clone() { return this; }
}
