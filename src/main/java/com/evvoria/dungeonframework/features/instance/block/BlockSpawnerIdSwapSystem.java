/*
 * Rewrites the spawner id of each block spawner as it is added to a dungeon instance world, using
 * the block-spawner replacements of that world's active modifiers. The system watches chunk
 * entities that carry a BlockSpawner component. When the vanilla block spawner system class can be
 * found, this system is ordered before it, so the swapped id is already in place when that system
 * handles the same spawner. Each guard returns early and leaves the original id untouched when a
 * lookup in the chain comes back null or empty.
 */
package com.evvoria.dungeonframework.features.instance.block;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerTable;
import com.hypixel.hytale.builtin.blockspawner.state.BlockSpawner;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public final class BlockSpawnerIdSwapSystem extends RefSystem<ChunkStore> {

   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   /**
    * Looked up by name when the class loads; the $ marks a nested class inside BlockSpawnerPlugin.
    */
   private static final String VANILLA_SYSTEM_FQN = "com.hypixel.hytale.builtin.blockspawner.BlockSpawnerPlugin$BlockSpawnerSystem";

   @Nonnull
   private static final Set<Dependency<ChunkStore>> DEPENDENCIES = resolveDependencies();

   /**
    * Runs once, from the static DEPENDENCIES initializer. If the vanilla class is absent, it logs
    * a warning and returns an empty set, so the system still registers but has no ordering against
    * vanilla.
    */
   @SuppressWarnings("unchecked")
   @Nonnull
   private static Set<Dependency<ChunkStore>> resolveDependencies() {
      try {
         Class<?> vanilla = Class.forName(VANILLA_SYSTEM_FQN);
         // The raw cast lets the wildcard Class<?> returned by reflection be passed as the typed
         // system class that the dependency expects.
         return Set.of(new SystemDependency<ChunkStore>(Order.BEFORE, (Class) vanilla));
      } catch (ClassNotFoundException e) {
         LOGGER.at(Level.WARNING).log("Could not locate vanilla BlockSpawnerSystem (%s), running unordered, %s", VANILLA_SYSTEM_FQN, e.getMessage());
         return Set.of();
      }
   }

   @Nonnull
   @Override
   public Set<Dependency<ChunkStore>> getDependencies() {
      return DEPENDENCIES;
   }

   @Override
   public Query<ChunkStore> getQuery() {
      return Query.and(BlockSpawner.getComponentType());
   }

   @Override
   public void onEntityAdded(@Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
      World world = store.getExternalData().getWorld();
      String instanceId = InstanceUtil.getDungeonId(world);
      if (instanceId == null) {
         return;
      }
      // Only dungeon ids that have a loaded instance config asset are handled; other worlds keep
      // vanilla behavior.
      if (DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId) == null) {
         return;
      }
      DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
      if (svc == null) {
         return;
      }
      InstanceModifiers active = svc.getActiveModifiers(world.getName(), instanceId);
      if (active == null) {
         return;
      }
      if (active.getBlockSpawnerReplacements().isEmpty()) {
         return;
      }
      BlockSpawner spawner = commandBuffer.getComponent(ref, BlockSpawner.getComponentType());
      if (spawner == null) {
         return;
      }
      String original = spawner.getBlockSpawnerId();
      if (original == null) {
         return;
      }
      // The resolved id is compared with the original, and if they match the component is left as
      // it is.
      String replacement = active.resolveBlockSpawner(original);
      if (replacement.equals(original)) {
         return;
      }
      // A replacement that names an unloaded BlockSpawnerTable asset is logged and ignored, so the
      // spawner keeps its original id instead of pointing at a missing table.
      if (BlockSpawnerTable.getAssetMap().getAsset(replacement) == null) {
         LOGGER.at(Level.WARNING).log("BlockSpawnerReplacements maps %s to %s but the replacement asset is not loaded, skipping", original, replacement);
         return;
      }
      // The id is written directly onto the component object read through the command buffer;
      // nothing is queued.
      spawner.setBlockSpawnerId(replacement);
   }

   @Override
   public void onEntityRemove(@Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
   }
}
