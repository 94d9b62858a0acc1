// Part of the stand-in for the game server API: the Invulnerable marker component.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Invulnerable implements Component<EntityStore> {
    public static final Invulnerable INSTANCE = new Invulnerable();
    private static final ComponentType<EntityStore, Invulnerable> TYPE =
            EntityStore.REGISTRY.registerComponent(Invulnerable.class, "Invulnerable", null, () -> INSTANCE);

    public static ComponentType<EntityStore, Invulnerable> getComponentType() { return TYPE; }

    @Override
    public Invulnerable clone() { return this; }
}
