/*
 * Sets a summoned mount's idle, walking or running state each tick from its velocity. Only
 * entities holding all four queried components are visited: the built-in mount component, the
 * summoned-mount marker, movement states and velocity. tick measures the speed in the horizontal
 * plane and classifies it with computeStates. It then stores the result on the mount's movement
 * states component.
 */
package com.evvoria.dungeonframework.features.mounts;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Sets the movement states (idle, walking or running) of a summoned mount
 * every tick from its horizontal {@link Velocity}.
 */
public class SummonedMountAnimationSystem extends EntityTickingSystem<EntityStore> {
	// Horizontal speed at or above which the mount counts as running.
	private static final double RUN_SPEED_THRESHOLD = 2.0;
	// Horizontal speed below which the mount counts as idle.
	private static final double IDLE_SPEED_THRESHOLD = 0.05;

	/**
	 * Requiring NPCMountComponent limits the system to summoned NPCs that have already been made
	 * into mounts. A freshly spawned one without it is skipped.
	 */
	@Nonnull
	private final ComponentType<EntityStore, NPCMountComponent> mountComponentType = NPCMountComponent.getComponentType();
	@Nonnull
	private final ComponentType<EntityStore, SummonedMountComponent> summonedMountComponentType = SummonedMountComponent.getComponentType();
	@Nonnull
	private final ComponentType<EntityStore, MovementStatesComponent> movementStatesComponentType = MovementStatesComponent.getComponentType();
	@Nonnull
	private final ComponentType<EntityStore, Velocity> velocityComponentType = Velocity.getComponentType();
	@Nonnull
	private final Query<EntityStore> query = Query.and(
		this.mountComponentType,
		this.summonedMountComponentType,
		this.movementStatesComponentType,
		this.velocityComponentType);

	@Nonnull
	@Override
	public Query<EntityStore> getQuery() {
		return this.query;
	}

	@Override
	public void tick(
		float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
		@Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
	) {
		Velocity velocity = chunk.getComponent(index, this.velocityComponentType);
		MovementStatesComponent movementStatesComponent =
			chunk.getComponent(index, this.movementStatesComponentType);
		Vector3d vel = velocity != null ? velocity.getVelocity() : null;
		// Only x and z count, so falling or jumping alone leaves the mount idle. A velocity of
		// (1.2, 5, 1.6) gives sqrt(1.44 + 2.56) = 2.0, and a missing velocity gives 0.0.
		double hSpeed = vel != null ? Math.sqrt(vel.x * vel.x + vel.z * vel.z) : 0.0;
		MovementStates states = computeStates(hSpeed);
		if (movementStatesComponent != null) {
			// A new states object is assigned each tick, so a state set elsewhere on this
			// component is overwritten by this classification.
			movementStatesComponent.setMovementStates(states);
		}
	}

	/**
	 * {@link MovementStates} for a mount moving at horizontal speed {@code hSpeed}.
	 */
	@Nonnull
	private static MovementStates computeStates(double hSpeed) {
		// This method sets exactly one of the three flags.
		MovementStates states = new MovementStates();
		// The idle test is strict: a speed of exactly 0.05 counts as walking. For example, (0.03,
		// 0, 0.04) has a horizontal speed of 0.05.
		if (hSpeed < IDLE_SPEED_THRESHOLD) {
			states.idle = true;
		} else if (hSpeed >= RUN_SPEED_THRESHOLD) {
			states.running = true;
		} else {
			states.walking = true;
		}
		return states;
	}
}
