package com.evvoria.dungeonframework.features.mounts;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.OrderPriority;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.TeleportSystems;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Runs before {@link TeleportSystems.MoveSystem} and, for entities carrying a
 * {@link SummonedMountComponent}, turns a {@link Teleport} to another world
 * into a teleport in place: the target world is cleared via reflection and
 * the position and rotation are set to the entity's current transform.
 */
public final class MountCrossWorldDismountGuard extends RefChangeSystem<EntityStore, Teleport> {
	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

	/**
	 * Null when the {@code world} field of {@link Teleport} could not be made
	 * accessible; the guard then does nothing.
	 */
	@Nullable
	private static final Field TELEPORT_WORLD_FIELD = resolveTeleportWorldField();

	@Nullable
	private static Field resolveTeleportWorldField() {
		try {
			// The field is looked up by its private name. If Teleport has no such field, this
			// lookup fails and the guard disables itself instead of failing class initialization.
			Field f = Teleport.class.getDeclaredField("world");
			f.setAccessible(true);
			return f;
		} catch (Throwable t) {
			LOGGER.at(Level.WARNING).log("Failed to access Teleport.world field, mount cross-world neutralization disabled: %s", t.getMessage());
			return null;
		}
	}

	@Nonnull
	private final ComponentType<EntityStore, Teleport> teleportComponentType = Teleport.getComponentType();
	@Nonnull
	private final ComponentType<EntityStore, SummonedMountComponent> summonedMountComponentType = SummonedMountComponent.getComponentType();
	@Nonnull
	private final Query<EntityStore> query;
	@Nonnull
	private final Set<Dependency<EntityStore>> dependencies;

	public MountCrossWorldDismountGuard() {
		// Touch the mount component type so the mounts module is initialized first.
		NPCMountComponent.getComponentType();
		this.query = Query.and(this.teleportComponentType, this.summonedMountComponentType);
		// The guard must run before MoveSystem acts on the Teleport, or the cross-world move would
		// already be under way.
		this.dependencies = Set.of(new SystemDependency<>(Order.BEFORE, TeleportSystems.MoveSystem.class, OrderPriority.CLOSEST));
	}

	@Nonnull
	@Override
	public Query<EntityStore> getQuery() {
		return this.query;
	}

	@Nonnull
	@Override
	public ComponentType<EntityStore, Teleport> componentType() {
		return this.teleportComponentType;
	}

	@Override
	public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull Teleport teleport, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
		World target = teleport.getWorld();
		// A teleport without a target world is left alone.
		if (target == null) {
			return;
		}
		World current = store.getExternalData().getWorld();
		// Same-world teleports of a summoned mount go ahead unchanged.
		if (target.equals(current)) {
			return;
		}
		if (TELEPORT_WORLD_FIELD == null) {
			return;
		}
		try {
			// After this the Teleport no longer names another world, so the entity stays in its
			// current one.
			TELEPORT_WORLD_FIELD.set(teleport, null);
		} catch (Throwable t) {
			LOGGER.at(Level.WARNING).log("Failed to neutralize Teleport.world on mount: %s", t.getMessage());
			// If clearing fails, nothing else is changed and the original cross-world teleport
			// proceeds.
			return;
		}
		// Keep the entity where it is instead of moving it to the other world's target.
		TransformComponent transformComponent = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		// Without a transform, the world is cleared but the original target coordinates remain, so
		// the entity moves to them inside its current world.
		if (transformComponent != null) {
			// Copies are made so the Teleport does not share the transform's own vector and
			// rotation objects.
			teleport.setPosition(new Vector3d(transformComponent.getPosition()));
			teleport.setRotation(new Rotation3f(transformComponent.getRotation()));
		}
	}

	@Override
	public void onComponentSet(@Nonnull Ref<EntityStore> ref, @Nullable Teleport oldComponent, @Nonnull Teleport newComponent, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
	}

	@Override
	public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nonnull Teleport component, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
	}

	@Nonnull
	@Override
	public Set<Dependency<EntityStore>> getDependencies() {
		return this.dependencies;
	}
}
