// Part of the stand-in for the game server API: how an entity is moving; players start idle.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MovementStatesComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(MovementStatesComponent.class, "MovementStates", null, MovementStatesComponent::new);

    static {
        Universe.get().addPlayerSetup(holder -> holder.addComponent(TYPE, new MovementStatesComponent()));
    }

    private MovementStates movementStates = new MovementStates();

    public MovementStatesComponent() {
        movementStates.idle = true;
    }

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() { return TYPE; }

    public MovementStates getMovementStates() { return movementStates; }
    public void setMovementStates(MovementStates movementStates) { this.movementStates = movementStates; }

    @Override
    public MovementStatesComponent clone() {
        MovementStatesComponent copy = new MovementStatesComponent();
        copy.movementStates.idle = movementStates.idle;
        copy.movementStates.walking = movementStates.walking;
        copy.movementStates.running = movementStates.running;
        copy.movementStates.flying = movementStates.flying;
        copy.movementStates.gliding = movementStates.gliding;
        return copy;
    }
}
