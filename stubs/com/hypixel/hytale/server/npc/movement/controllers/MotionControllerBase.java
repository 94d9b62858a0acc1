// Part of the stand-in for the game server API: a motion controller that moves the NPC straight at its velocity (no collision).
package com.hypixel.hytale.server.npc.movement.controllers;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.Steering;

import org.joml.Vector3d;

public abstract class MotionControllerBase implements MotionController {
    private final double maxSpeed;
    private final double maxBodyRotationSpeed;
    private final Vector3d requestedVelocity = new Vector3d();
    private boolean velocityRequested;

    protected MotionControllerBase(double maxSpeed, double maxBodyRotationSpeed) {
        this.maxSpeed = maxSpeed;
        this.maxBodyRotationSpeed = maxBodyRotationSpeed;
    }

    public abstract boolean onGround();

    /** Whether the NPC can move up and down by itself. */
    protected abstract boolean movesVertically();

    /** Radians per second. */
    public double getCurrentMaxBodyRotationSpeed() { return maxBodyRotationSpeed; }

    /** Makes {@code velocity} (blocks per second) the NPC's velocity at the next step, in place of its steering; {@code config} is not modelled. */
    public void setVelocity(Vector3d velocity, Object config, boolean force) {
        requestedVelocity.set(velocity);
        velocityRequested = true;
    }

    @Override
    public void steer(Ref<EntityStore> ref, Steering steering, float dt, ComponentAccessor<EntityStore> accessor) {
        Vector3d velocity = velocityRequested ? new Vector3d(requestedVelocity) : new Vector3d(steering.getTranslation()).mul(maxSpeed);
        velocityRequested = false;
        if (!movesVertically()) velocity.y = 0;
        Velocity velocityComponent = accessor.getComponent(ref, Velocity.getComponentType());
        if (velocityComponent != null) velocityComponent.getVelocity().set(velocity);
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) transform.getPosition().fma(dt, velocity);
    }
}
