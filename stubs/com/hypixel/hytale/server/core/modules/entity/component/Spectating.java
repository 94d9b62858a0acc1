// Part of the stand-in for the game server API: the Spectating marker component.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Spectating implements Component<EntityStore> {
    public static final Spectating INSTANCE = new Spectating();
    private static final ComponentType<EntityStore, Spectating> TYPE =
            EntityStore.REGISTRY.registerComponent(Spectating.class, "Spectating", null, () -> INSTANCE);

    public static ComponentType<EntityStore, Spectating> getComponentType() { return TYPE; }

    @Override
    public Spectating clone() { return this; }
}
