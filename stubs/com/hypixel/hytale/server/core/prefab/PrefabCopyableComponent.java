// Part of the stand-in for the game server API: marks an entity that is copied into prefabs made of its area.
package com.hypixel.hytale.server.core.prefab;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PrefabCopyableComponent implements Component<EntityStore> {
    public static final PrefabCopyableComponent INSTANCE = new PrefabCopyableComponent();
    private static final ComponentType<EntityStore, PrefabCopyableComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(PrefabCopyableComponent.class, "PrefabCopyable", null, () -> INSTANCE);

    public static ComponentType<EntityStore, PrefabCopyableComponent> getComponentType() { return TYPE; }

    @Override
    public PrefabCopyableComponent clone() { return this; }
}
