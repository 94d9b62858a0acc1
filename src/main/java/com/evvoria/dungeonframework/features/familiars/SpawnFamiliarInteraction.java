/*
 * Handles use of a familiar item on the server. The first run reads the world name, owner UUID,
 * transform and any targeted block from the acting entity, then queues the rest as a task on the
 * command buffer. Inside that task the player's familiar component is ensured and the active
 * familiar ref is resolved, first from the cached ref and then from FamiliarRegistry by owner
 * UUID. The task then either removes the same familiar (a toggle) or removes any other active one
 * and spawns the configured entity. The spawn point is the targeted block, else the configured
 * SpawnOffset, else the asset's teleport offset, else a fixed default, and FamiliarUtil's
 * safe-position search adjusts it.
 */
package com.evvoria.dungeonframework.features.familiars;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.familiars.asset.DungeonFrameworkFamiliarAsset;
import com.evvoria.dungeonframework.features.familiars.component.PlayerFamiliarComponent;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Server-side interaction fired when a familiar item is used. Handles:
 * <ul>
 *   <li>World-level check (familiars are World-config-gated)</li>
 *   <li>Ownership resolution from the acting player ref</li>
 *   <li>Despawn-if-active (toggle off)</li>
 *   <li>Spawn otherwise, replacing any other active familiar: creates the NPC via
 *       {@link FamiliarUtil}, with optional per-familiar spawn particle + sound</li>
 * </ul>
 */
public final class SpawnFamiliarInteraction extends SimpleInstantInteraction {
   /**
    * Last-resort offset from the player. It is used only when no block is targeted, SpawnOffset is
    * unset and no familiar asset exists for entityId. It equals the asset's own default teleport
    * offset.
    */
   @Nonnull
   private static final Vector3d DEFAULT_SPAWN_OFFSET = new Vector3d(1.5, 0.5, 1.5);
   /**
    * EntityId names the familiar and is compared with the player's active id. The other keys carry
    * an extra true flag and map to nullable fields, which the code treats as unset while they are
    * null.
    */
   @Nonnull
   public static final BuilderCodec<SpawnFamiliarInteraction> CODEC = BuilderCodec.<SpawnFamiliarInteraction>builder(
         SpawnFamiliarInteraction.class, SpawnFamiliarInteraction::new, SimpleInstantInteraction.CODEC
      )
      .<String>append(
         new KeyedCodec<>("EntityId", Codec.STRING),
         (interaction, s, info) -> interaction.entityId = s,
         (interaction, info) -> interaction.entityId
      )
      .add()
      .<Vector3d>append(new KeyedCodec<>("SpawnOffset", Vector3dUtil.CODEC, true), (i, v, info) -> i.spawnOffset = v, (i, info) -> i.spawnOffset)
      .add()
      .<String>append(new KeyedCodec<>("SpawnParticleId", Codec.STRING, true), (i, v, info) -> i.spawnParticleId = v, (i, info) -> i.spawnParticleId)
      .add()
      .<String>append(new KeyedCodec<>("SpawnSoundId", Codec.STRING, true), (i, v, info) -> i.spawnSoundId = v, (i, info) -> i.spawnSoundId)
      .add()
      .<String>append(new KeyedCodec<>("DespawnParticleId", Codec.STRING, true), (i, v, info) -> i.despawnParticleId = v, (i, info) -> i.despawnParticleId)
      .add()
      .<String>append(new KeyedCodec<>("DespawnSoundId", Codec.STRING, true), (i, v, info) -> i.despawnSoundId = v, (i, info) -> i.despawnSoundId)
      .add()
      .build();
   /**
    * Used as the NPC id to spawn, as the key into the familiar asset map and as the id stored as
    * active, so one value drives all three.
    */
   private String entityId;
   @Nullable
   private Vector3d spawnOffset;
   @Nullable
   private String spawnParticleId;
   @Nullable
   private String spawnSoundId;
   @Nullable
   private String despawnParticleId;
   @Nullable
   private String despawnSoundId;

   /**
    * Every read from the acting entity happens before the deferred task. A missing command buffer,
    * UUID or transform ends the interaction with no message, while a blocked world tells the
    * player first.
    */
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      if (commandBuffer == null) return;

      Ref<EntityStore> playerRef = context.getEntity();

      // Check world-level config before doing any work. We read the world name off
      // the player's Store. Blacklisted worlds mean: no spawns, no despawns, and the
      // player is told why.
      String worldName = commandBuffer.getStore().getExternalData().getWorld().getName();
      if (DungeonFramework.get().getConfig().isFamiliarsBlockedIn(worldName)) {
         // The message is sent only if the acting entity has a PlayerRef component; otherwise the
         // block is silent.
         PlayerRef ownerPlayerRef = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
         if (ownerPlayerRef != null) {
            ownerPlayerRef.sendMessage(Message.translation("DungeonFramework.modules.familiars.blacklistedWorld"));
         }
         return;
      }

      UUIDComponent uuidComponent = commandBuffer.getComponent(playerRef, UUIDComponent.getComponentType());
      if (uuidComponent == null) return;
      UUID ownerUuid = uuidComponent.getUuid();

      TransformComponent transform = commandBuffer.getComponent(playerRef, TransformComponent.getComponentType());
      if (transform == null) return;

      // If the player is looking at a block, prepare a spawn position directly on top of it.
      // This takes priority over the default offset position.
      Vector3d targetBlockSpawn = null;
      BlockPosition targetBlock = context.getTargetBlock();
      if (targetBlock != null) {
         // Centres on the block in x and z and sits on its top face, so a block at (10, 64, -3)
         // gives (10.5, 65.0, -2.5).
         targetBlockSpawn = new Vector3d(targetBlock.x + 0.5, targetBlock.y + 1.0, targetBlock.z + 0.5);
      }
      // The lambda below can capture only effectively final locals, and targetBlockSpawn is
      // assigned twice, so a final copy is taken.
      Vector3d resolvedTargetBlockSpawn = targetBlockSpawn;

      commandBuffer.run(store -> {
         // The task runs from the command buffer rather than inline, so the player entity is
         // checked again before anything is touched.
         if (!playerRef.isValid()) return;

         // Creates the component when the player has none, so pfc is never null below.
         PlayerFamiliarComponent pfc = store.ensureAndGetComponent(
               playerRef, PlayerFamiliarComponent.getComponentType());

         String activeId = pfc.getActiveFamiliarId();

         // Resolve the currently-active familiar ref (cached or looked up by UUID).
         Ref<EntityStore> activeRef = pfc.getFamiliarRef();
         // A cached ref is dropped if its entity is gone or it belongs to a different store than
         // the one this task runs on, so it is never removed through the wrong store.
         if (activeRef != null && (!activeRef.isValid() || activeRef.getStore() != store)) {
            activeRef = null;
         }
         // The registry is consulted only while some familiar id is recorded as active, and a ref
         // found there is cached back for later uses.
         if (activeRef == null && activeId != null) {
            activeRef = FamiliarRegistry.get(ownerUuid, store);
            if (activeRef != null) {
               pfc.setFamiliarRef(activeRef);
            }
         }

         // Toggle off if this familiar is already active
         if (entityId.equals(activeId)) {
            // The active id is cleared even when no live entity was found, so the next use spawns
            // instead of toggling off again.
            if (activeRef != null) {
               // Despawn the familiar
               playDespawnEffects(activeRef, store);
               store.removeEntity(activeRef, RemoveReason.REMOVE);
            }
            pfc.setActiveFamiliarId(null);
            pfc.setFamiliarRef(null);
            return;
         }

         // Despawn the previous familiar if we have one
         if (activeRef != null) {
            // When a different familiar is replaced, it is unregistered before its entity is
            // removed, and no despawn effects play on this path.
            FamiliarRegistry.unregister(ownerUuid, activeRef);
            store.removeEntity(activeRef, RemoveReason.REMOVE);
         }

         // Resolve the spawn position
         Vector3d playerPos = transform.getPosition();
         Vector3d spawnPos;
         if (resolvedTargetBlockSpawn != null) {
            spawnPos = resolvedTargetBlockSpawn;
         } else {
            Vector3d offset = spawnOffset;
            if (offset == null) {
               DungeonFrameworkFamiliarAsset asset =
                     DungeonFrameworkFamiliarAsset.getAssetMap().getAsset(entityId);
               offset = asset != null ? asset.getTeleportOffset() : DEFAULT_SPAWN_OFFSET;
            }
            // The offset is added to the player's position. With the player at (0, 64, 0) and the
            // default (1.5, 0.5, 1.5), the candidate is (1.5, 64.5, 1.5).
            spawnPos = new Vector3d(
                  playerPos.x + offset.x,
                  playerPos.y + offset.y,
                  playerPos.z + offset.z
            );
         }

         // Wall check
         World world = store.getExternalData().getWorld();
         // The result replaces spawnPos, so both the entity and the spawn effects below use the
         // adjusted point.
         spawnPos = FamiliarUtil.findSafeSpawnPosition(world, spawnPos, playerPos);

         Ref<EntityStore> familiarRef =
               FamiliarUtil.spawnFamiliarEntity(store, ownerUuid, entityId, spawnPos);
         // If the spawn returns null, no spawn effects play and no familiar is recorded as active,
         // since a previous one was removed above.
         if (familiarRef == null) {
            pfc.setActiveFamiliarId(null);
            pfc.setFamiliarRef(null);
            return;
         }

         // The id and the ref are both recorded, so the next use can toggle this familiar off or
         // replace it without a registry lookup.
         pfc.setActiveFamiliarId(entityId);
         pfc.setFamiliarRef(familiarRef);

         // Spawn effects use this interaction's ids at the adjusted position, and asset data plays
         // no part in them.
         playEffectsAt(spawnPos, spawnParticleId, spawnSoundId, store);
      });
   }

   /**
    * Plays at the familiar's current position, so it needs the entity to still exist. When neither
    * despawn id is set, it returns before any component lookup.
    */
   private void playDespawnEffects(@Nonnull Ref<EntityStore> familiarRef, @Nonnull Store<EntityStore> store) {
      if (despawnParticleId == null && despawnSoundId == null) return;
      TransformComponent familiarTransform = store.getComponent(familiarRef, TransformComponent.getComponentType());
      if (familiarTransform == null) return;
      playEffectsAt(familiarTransform.getPosition(), despawnParticleId, despawnSoundId, store);
   }

   /**
    * Particle and sound are independent, and a null id skips only its own effect. A sound id is
    * resolved to an index in the SoundEvent asset map, and a negative index skips the sound. The
    * sound plays at floored coordinates, so x = -0.5 becomes -1.
    */
   private static void playEffectsAt(@Nonnull Vector3d position, @Nullable String particleId, @Nullable String soundId, @Nonnull Store<EntityStore> store) {
      if (particleId != null) {
         ParticleUtil.spawnParticleEffect(particleId, position, store);
      }
      if (soundId != null) {
         int soundIndex = SoundEvent.getAssetMap().getIndex(soundId);
         if (soundIndex >= 0) {
            SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX,
                  MathUtil.floor(position.x), MathUtil.floor(position.y), MathUtil.floor(position.z), store);
         }
      }
   }
}
