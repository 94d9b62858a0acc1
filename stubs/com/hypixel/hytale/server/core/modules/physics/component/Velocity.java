// Part of the stand-in for the game server API: an entity's velocity in blocks per second (live, mutable); players start at rest.
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class Velocity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Velocity> TYPE =
            EntityStore.REGISTRY.registerComponent(Velocity.class, "Velocity", null, Velocity::new);

    static {
        Universe.get().addPlayerSetup(holder -> holder.addComponent(TYPE, new Velocity()));
    }

    private final Vector3d velocity = new Vector3d();

    public static ComponentType<EntityStore, Velocity> getComponentType() { return TYPE; }

    public Vector3d getVelocity() { return velocity; }

    @Override
    public Velocity clone() {
        Velocity copy = new Velocity();
        copy.velocity.set(velocity);
        return copy;
    }
}
