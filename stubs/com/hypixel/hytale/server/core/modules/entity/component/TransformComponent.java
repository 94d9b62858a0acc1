// Part of the stand-in for the game server API: an entity's position and rotation (live, mutable).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(TransformComponent.class, "Transform", null, TransformComponent::new);
    private final Vector3d position;
    private final Rotation3f rotation;

    public TransformComponent() {
        this(new Vector3d(), new Rotation3f());
    }

    public TransformComponent(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = new Rotation3f(rotation);
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }
    public Rotation3f getRotation() { return rotation; }

    @Override
    public TransformComponent clone() { return new TransformComponent(position, rotation); }
}
