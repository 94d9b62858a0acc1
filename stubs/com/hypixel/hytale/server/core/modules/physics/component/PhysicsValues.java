// Part of the stand-in for the game server API: an entity's physical properties (no member is read here); players have them.
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PhysicsValues implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PhysicsValues> TYPE =
            EntityStore.REGISTRY.registerComponent(PhysicsValues.class, "PhysicsValues", null, PhysicsValues::new);

    static {
        Universe.get().addPlayerSetup(holder -> holder.addComponent(TYPE, new PhysicsValues()));
    }

    public static ComponentType<EntityStore, PhysicsValues> getComponentType() { return TYPE; }

    @Override
    public PhysicsValues clone() { return new PhysicsValues(); }
}
