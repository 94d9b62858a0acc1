package com.evvoria.dungeonframework.features.mounts;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.utils.BlockClearanceUtil;
import com.evvoria.dungeonframework.utils.StringUtil;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entity.component.Interactable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.prefab.PrefabCopyableComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.systems.RoleChangeSystem;

import it.unimi.dsi.fastutil.Pair;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Spawns the configured NPC ({@link #entityId}) at an offset from the
 * interacting player, marks it as a {@link SummonedMountComponent} and turns
 * it into a mount owned by that player. If the player is already mounted,
 * the interaction dismounts instead. Summoning is refused in blacklisted
 * worlds and where the rider's space at the mount anchor is obstructed.
 */
public class SpawnAndMountInteraction extends SimpleInstantInteraction {
	/**
	 * The rider's box is 0.6 wide (twice the half-width) and 1.8 tall; it is tested at the mount
	 * anchor.
	 */
	private static final double RIDER_HALF_WIDTH = 0.3;
	private static final double RIDER_HEIGHT = 1.8;

	/**
	 * Keys missing from the asset leave entityId and movementConfigId null and both vectors at
	 * zero.
	 */
	public static final BuilderCodec<SpawnAndMountInteraction> CODEC = BuilderCodec.builder(
			SpawnAndMountInteraction.class,
			SpawnAndMountInteraction::new,
			SimpleInstantInteraction.CODEC)
		.append(new KeyedCodec<>("EntityId", Codec.STRING),
			(i, s, e) -> i.entityId = s, (i, e) -> i.entityId).add()
		.append(new KeyedCodec<>("SpawnOffset", Vector3dUtil.CODEC),
			(i, v, e) -> i.spawnOffset.set(v), (i, e) -> i.spawnOffset).add()
		.append(new KeyedCodec<>("Anchor", Vector3dUtil.CODEC),
			(i, v, e) -> i.anchor.set(v), (i, e) -> i.anchor).add()
		.append(new KeyedCodec<>("MovementConfigId", Codec.STRING),
			(i, s, e) -> i.movementConfigId = s, (i, e) -> i.movementConfigId).add()
		.build();

	private String entityId;
	// Spawn offset relative to the player's position.
	private final Vector3d spawnOffset = new Vector3d();
	private final Vector3d anchor = new Vector3d();
	private String movementConfigId;

	@Override
	protected void firstRun(@Nonnull InteractionType type,
	                        @Nonnull InteractionContext context,
	                        @Nonnull CooldownHandler cooldownHandler) {
		CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
		if (commandBuffer == null) return;

		Ref<EntityStore> playerEntityRef = context.getEntity();
		Player player = commandBuffer.getComponent(playerEntityRef, Player.getComponentType());
		if (player == null) return;
		PlayerRef playerRef = commandBuffer.getComponent(playerEntityRef, PlayerRef.getComponentType());
		if (playerRef == null) return;

		// Summoned mounts can be blacklisted per world; tell the player instead of silently doing nothing.
		String worldName = commandBuffer.getStore().getExternalData().getWorld().getName();
		// Any matching pattern blocks the world, and an empty blacklist allows all worlds. This
		// runs before the dismount branch, so a mounted player in a blacklisted world cannot
		// dismount through this interaction.
		if (DungeonFramework.get().getConfig().getSummonedMountsWorldBlacklist().stream().anyMatch(blacklistedPattern -> StringUtil.matchesPattern(worldName, blacklistedPattern))) {
			playerRef.sendMessage(Message.translation("DungeonFramework.modules.summonedmounts.blacklistedWorld"));
			return;
		}
		// Zero means the player is not mounted.
		if (player.getMountEntityId() != 0) {
			// Already mounted: using the interaction again dismounts.
			MountPlugin.checkDismountNpc(commandBuffer, playerEntityRef, player);
			return;
		}

		TransformComponent transform = commandBuffer.getComponent(playerEntityRef, TransformComponent.getComponentType());
		if (transform == null) return;
		Vector3d pos = transform.getPosition();
		// Example: player at (10, 64, 5) with offset (2, 0, 0) gives a spawn position of (12, 64,
		// 5).
		Vector3d spawnPos = new Vector3d(
			pos.x + spawnOffset.x,
			pos.y + spawnOffset.y,
			pos.z + spawnOffset.z);

		// The index is resolved once here and captured by the deferred steps below; it becomes
		// both the mount's original role index and the role-change index.
		int originalRoleIdx = NPCPlugin.get().getIndex(entityId);

		// The anchor is captured as floats because setAnchor takes floats.
		float anchorX = (float) anchor.x;
		float anchorY = (float) anchor.y;
		float anchorZ = (float) anchor.z;

		// This runs later against the store, so the player may have gone by then; hence the
		// validity check.
		commandBuffer.run(store -> {
			if (!playerEntityRef.isValid()) return;
			// Example: spawn (12, 64, 5) with anchor (0, 1.5, 0) tests the rider box at (12, 65.5,
			// 5).
			World world = store.getExternalData().getWorld();

			// Refuse to summon when the rider would not fit at the mount's anchor.
			if (BlockClearanceUtil.isAabbObstructed(world,
					spawnPos.x + anchor.x, spawnPos.y + anchor.y, spawnPos.z + anchor.z,
					RIDER_HALF_WIDTH, RIDER_HEIGHT)) {
				playerRef.sendMessage(Message.translation("DungeonFramework.modules.summonedmounts.obstructed"));
				return;
			}

			Pair<Ref<EntityStore>, INonPlayerCharacter> result = NPCPlugin.get().spawnNPC(
				store, entityId, null, spawnPos, Rotation3f.ZERO
			);
			// When no NPC was spawned, the player gets no message.
			if (result == null) {
				return;
			}

			Ref<EntityStore> npcRef = result.first();
			// The summoned mount must not be copied into prefabs.
			commandBuffer.removeComponent(npcRef, PrefabCopyableComponent.getComponentType());
			commandBuffer.ensureComponent(npcRef, SummonedMountComponent.getComponentType());

			// The mount setup is deferred again, so the spawned NPC is re-checked at each step.
			world.execute(() -> {
				if (!npcRef.isValid()) return;
				commandBuffer.run(s -> {
						if (!npcRef.isValid()) return;

						NPCMountComponent npcMount = new NPCMountComponent();
						npcMount.setOriginalRoleIndex(originalRoleIdx);
						// This binds the mount to the player who summoned it.
						npcMount.setOwnerPlayerRef(playerRef);
						npcMount.setAnchor(anchorX, anchorY, anchorZ);

						commandBuffer.addComponent(npcRef, NPCMountComponent.getComponentType(), npcMount);
						// The mount has to be interactable so the rider can mount it.
						commandBuffer.ensureComponent(npcRef, Interactable.getComponentType());

						// Re-apply the NPC's role keyed to the original role index.
						commandBuffer.run(mountStore -> {
							if (!npcRef.isValid()) return;
							ComponentType<EntityStore, NPCEntity> npcCT = NPCEntity.getComponentType();
							// The component type may be null here, in which case the role change
							// is skipped.
							NPCEntity npcEntity = npcCT != null ? mountStore.getComponent(npcRef, npcCT) : null;
							if (npcEntity != null && npcEntity.getRole() != null) {
								RoleChangeSystem.requestRoleChange(
									npcRef, npcEntity.getRole(), originalRoleIdx,
									false, null, null, mountStore
								);
							}
							commandBuffer.ensureComponent(npcRef, Interactable.getComponentType());
							// The player's movement settings change only after the mount has been
							// set up. A player in another store is skipped inside
							// applyMovementConfig.
							applyMovementConfig(mountStore, playerEntityRef, playerRef);
						});
					});
				}
			);
		});
	}

	/**
	 * Makes the configured {@link MovementConfig} the player's default movement
	 * settings and sends them to the client. Does nothing when no config id is
	 * set, the asset is missing, or the player is not in {@code store}.
	 */
	private void applyMovementConfig(
		@Nonnull Store<EntityStore> store,
		@Nonnull Ref<EntityStore> playerEntityRef,
		@Nonnull PlayerRef playerRef
	) {
		if (movementConfigId == null || movementConfigId.isBlank()) return;
		// The player must be in the same store as the mount; components are read from this store
		// only.
		if (!playerEntityRef.isValid() || playerEntityRef.getStore() != store) return;

		MovementConfig config = MovementConfig.getAssetMap().getAsset(movementConfigId);
		if (config == null) return;

		Player p = store.getComponent(playerEntityRef, Player.getComponentType());
		PhysicsValues pv = store.getComponent(playerEntityRef, PhysicsValues.getComponentType());
		MovementManager mm = store.getComponent(playerEntityRef, MovementManager.getComponentType());
		if (p == null || pv == null || mm == null) return;

		// Order matters: set the defaults, apply them, then send them to the client. Without
		// update, the client keeps its old settings.
		mm.setDefaultSettings(config, pv, p.getGameMode());
		mm.applyDefaultSettings();
		mm.update(playerRef.getPacketHandler());
	}
}
