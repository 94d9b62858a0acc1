/*
 * Clears return-portal blocks near a portal world's spawn point, once per world, when that world's
 * instance modifiers ask for it. Each tick first checks a shared set of handled world names.
 * finish adds the world to that set and fetches the world's queued return block id from the
 * modifiers service, so every later tick for that world returns at once. Worlds without modifiers,
 * or whose modifiers don't ask for removal, are finished straight away. A missing portal world or
 * spawn point leaves the world unfinished, so the check repeats on the next tick. Otherwise a 5 by
 * 5 by 5 cube around the spawn is scanned and matching blocks are emptied.
 */
package com.evvoria.dungeonframework.features.portals;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.mob.MobScalingService;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalSpawnConfig;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Removes the spawn return portal around the portal world's spawn point.
 */
public final class RemoveSpawnReturnPortalSystem extends TickingSystem<EntityStore> {
    /**
     * Half-widths of the scanned cube: 2 each way plus the centre gives 5 blocks per axis, 125
     * positions in all.
     */
    private static final int SCAN_RADIUS_XZ = 2;
    private static final int SCAN_RADIUS_Y = 2;

    /**
     * Names of worlds already handled. It is a concurrent set so ticks for different worlds can
     * add to it without extra locking, and nothing here removes a name once added.
     */
    private final Set<String> processedWorlds = ConcurrentHashMap.newKeySet();

    @Override
    public void tick(float deltaTime, int tickCount, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        String worldName = world.getName();
        if (processedWorlds.contains(worldName)) {
            return;
        }

        InstanceModifiers mods = MobScalingService.resolveFor(world);
        if (mods == null || !mods.resolveRemoveSpawnReturnPortal()) {
            finish(worldName);
            return;
        }

        PortalWorld portalWorld = store.getResource(PortalWorld.getResourceType());
        // Not ready yet: returning without calling finish means this world is checked again on the
        // next tick.
        if (!portalWorld.exists()) {
            return;
        }

        Transform spawnPoint = portalWorld.getSpawnPoint();
        if (spawnPoint == null) {
            return;
        }

        // finish runs as an argument, before the spawn config is read, so from here on the world
        // counts as handled even if no block id or index is found below.
        String returnBlockId = resolveReturnBlockId(
                finish(worldName),
                portalWorld.getPortalType().getSpawn());
        if (returnBlockId == null) {
            return;
        }

        int targetBlockId = BlockType.getAssetMap().getIndex(returnBlockId);
        // A negative index leaves nothing to match, and because the world is already marked it is
        // not retried.
        if (targetBlockId < 0) {
            return;
        }

        Vector3d position = spawnPoint.getPosition();
        // floor rather than a plain cast keeps negative coordinates in the right block: x = -0.5
        // gives -1, where (int) would give 0.
        int baseX = (int) Math.floor(position.x);
        int baseY = (int) Math.floor(position.y);
        int baseZ = (int) Math.floor(position.z);

        for (int dy = -SCAN_RADIUS_Y; dy <= SCAN_RADIUS_Y; dy++) {
            for (int dx = -SCAN_RADIUS_XZ; dx <= SCAN_RADIUS_XZ; dx++) {
                for (int dz = -SCAN_RADIUS_XZ; dz <= SCAN_RADIUS_XZ; dz++) {
                    int x = baseX + dx;
                    int y = baseY + dy;
                    int z = baseZ + dz;
                    if (BlockSectionUtil.getBlockId(world, x, y, z) == targetBlockId) {
                        // Only blocks of the return-portal type are replaced with empty; every
                        // other block in the cube is left as it is.
                        BlockSectionUtil.setBlock(world, x, y, z, 0, BlockType.EMPTY, 0, 0, 4);
                    }
                }
            }
        }
    }

    @Nullable
    private String finish(@Nonnull String worldName) {
        processedWorlds.add(worldName);
        DungeonModifiersService modifiersService =
                DungeonFramework.get().getDungeonModifiersService();
        return modifiersService != null ? modifiersService.consumeWorldReturnBlock(worldName) : null;
    }

    @Nullable
    private static String resolveReturnBlockId(
            @Nullable String queuedBlockId,
            @Nonnull PortalSpawnConfig spawnConfig) {
        // A config that spawns no return portal gives null, so no scan happens. Otherwise a queued
        // id from the modifiers service wins over the config's override id, which may itself be
        // null.
        if (!spawnConfig.isSpawningReturnPortal()) {
            return null;
        }
        return queuedBlockId != null ? queuedBlockId : spawnConfig.getReturnBlockOverrideId();
    }
}
