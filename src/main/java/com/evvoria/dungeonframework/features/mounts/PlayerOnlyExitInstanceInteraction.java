/*
 * Lets a summoned mount use the exit without leaving, and has anyone else report a dungeon
 * completion before the parent class performs the exit. firstRun checks the entity's components
 * through the context's command buffer. fireCompleted then maps the current world's name to a
 * dungeon id and mode through the framework API. Only after that does super.firstRun run.
 */
package com.evvoria.dungeonframework.features.mounts;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.api.DungeonCompletedEvent;
import com.evvoria.dungeonframework.api.internal.DungeonFrameworkAPIImpl;
import com.hypixel.hytale.builtin.instances.interactions.ExitInstanceInteraction;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * An {@link ExitInstanceInteraction} that does nothing when used by a
 * summoned mount ({@link SummonedMountComponent}); for anyone else it fires a
 * dungeon-completed event for the current dungeon world and then exits as
 * usual.
 */
public class PlayerOnlyExitInstanceInteraction extends ExitInstanceInteraction {
	/**
	 * Extends the parent codec without adding keys, so this interaction is configured exactly like
	 * the built-in exit.
	 */
	@Nonnull
	public static final BuilderCodec<PlayerOnlyExitInstanceInteraction> CODEC = BuilderCodec.builder(
		PlayerOnlyExitInstanceInteraction.class, PlayerOnlyExitInstanceInteraction::new, ExitInstanceInteraction.CODEC
	).build();

	@Override
	protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
		CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
		// With no command buffer, both the mount check and the completion event are skipped, but
		// the exit below still runs.
		if (commandBuffer != null) {
			Ref<EntityStore> ref = context.getEntity();
			if (commandBuffer.getComponent(ref, SummonedMountComponent.getComponentType()) != null) {
				// Summoned mounts never exit the instance.
				return;
			}
			// Runs before super.firstRun, so the world name comes from the store the entity is
			// still in rather than from the destination of the exit.
			fireCompleted(ref, commandBuffer);
		}
		super.firstRun(type, context, cooldownHandler);
	}

	private static void fireCompleted(@Nonnull Ref<EntityStore> ref, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
		String worldName = commandBuffer.getStore().getExternalData().getWorld().getName();
		DungeonFrameworkAPIImpl api = DungeonFramework.get().getApi();
		String dungeonId = api.getDungeonId(worldName);
		if (dungeonId == null) {
			return;  // not a dungeon world
		}
		UUIDComponent uuidComponent = commandBuffer.getComponent(
			ref, UUIDComponent.getComponentType()
		);
		// The event is keyed by the player's UUID, so an entity without one exits without firing
		// it.
		if (uuidComponent == null) {
			return;
		}
		// A world with a dungeon id but no recorded mode reports the mode "Default".
		String mode = api.getDungeonMode(worldName);
		api.fireDungeonCompleted(new DungeonCompletedEvent(
			uuidComponent.getUuid(), worldName, dungeonId, mode != null ? mode : "Default"
		));
	}
}
