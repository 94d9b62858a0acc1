// Part of the stand-in for the game server API: marks an item entity that players do not pick up by walking over it.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class PreventPickup implements Component<EntityStore> {
    public static final PreventPickup INSTANCE = new PreventPickup();
    private static final ComponentType<EntityStore, PreventPickup> TYPE =
            EntityStore.REGISTRY.registerComponent(PreventPickup.class, "PreventPickup", null, () -> INSTANCE);

    private PreventPickup() {
    }

    public static ComponentType<EntityStore, PreventPickup> getComponentType() { return TYPE; }

    @Override
    public PreventPickup clone() { return this; }
}
