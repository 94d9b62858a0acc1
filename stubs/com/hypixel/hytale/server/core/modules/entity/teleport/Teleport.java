// Part of the stand-in for the game server API: a pending move of an entity to a position, in its world or another one.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE =
            EntityStore.REGISTRY.registerComponent(Teleport.class, "Teleport", null, null);

    static {
        EntityStore.REGISTRY.registerSystem(new TeleportSystems.MoveSystem());
    }

    private World world;
    private Vector3d position;
    private Rotation3f rotation;

    /** A move within the entity's own world. */
    public Teleport(Vector3d position, Rotation3f rotation) {
        this(null, position, rotation);
    }

    /** A move into {@code world} (null: the entity's own world). */
    public Teleport(World world, Vector3d position, Rotation3f rotation) {
        this.world = world;
        this.position = position;
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    /** The target world; null for the entity's own world. */
    public World getWorld() { return world; }
    public Vector3d getPosition() { return position; }
    public Rotation3f getRotation() { return rotation; }
    public void setPosition(Vector3d position) { this.position = position; }
    public void setRotation(Rotation3f rotation) { this.rotation = rotation; }

    @Override
    public Teleport clone() {
        return new Teleport(world, new Vector3d(position), new Rotation3f(rotation));
    }
}
