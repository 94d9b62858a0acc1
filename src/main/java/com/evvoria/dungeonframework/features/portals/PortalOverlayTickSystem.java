/*
 * Runs per world: once a world's accumulated tick time reaches the emit interval, it walks the
 * registry's active overlays whose source is that world. Overlays whose destination world is gone,
 * or whose loaded source block has lost its portal device, are removed. Open portals spawn a
 * tinted and/or white particle effect for nearby players. Clocks are kept per world name so each
 * world paces its own emissions.
 */
package com.evvoria.dungeonframework.features.portals;

import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.builtin.portals.components.PortalDevice;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Per-world tick system. Iterates overlays whose `sourceWorldName` matches the
 * world being ticked, re-reads world state at emit time, emits the tinted overlay
 * when a tint is set and the white overlay when a particle system is set, and
 * emits with the portal source-block rotation.
 */
public final class PortalOverlayTickSystem extends TickingSystem<EntityStore> {

    private static final float EMIT_INTERVAL_SECONDS = 1.0f;
    /**
     * The particle origin is the block centre in x and z and two blocks above the block's y.
     */
    private static final double PORTAL_CENTER_Y_OFFSET = 2.0D;
    private static final float OVERLAY_SCALE = 0.8f;
    private static final Color OVERLAY_COLOR = new Color((byte) 255, (byte) 255, (byte) 255);

    /**
     * Accumulated dt per world name; the entry is reset to zero after a pass with surviving
     * overlays and removed when none remain.
     */
    private final Map<String, Float> emitClockByWorld = new ConcurrentHashMap<>();

    @Override
    public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World tickWorld = store.getExternalData().getWorld();
        String tickWorldName = tickWorld.getName();

        // merge adds dt and returns the new total; for example, with 0.25 s ticks the fourth tick
        // reaches 1.0 and emits.
        float elapsed = emitClockByWorld.merge(tickWorldName, dt, Float::sum);
        if (elapsed < EMIT_INTERVAL_SECONDS) {
            return;
        }

        boolean emitted = false;
        for (PortalOverlayRegistry.ActiveOverlay overlay : PortalOverlayRegistry.activeOverlays()) {
            if (!overlay.sourceWorldName.equals(tickWorldName)) {
                continue;
            }

            if (!isOverlayStillValid(tickWorld, overlay)) {
                // Removal during iteration is allowed because the view is backed by a concurrent
                // map.
                PortalOverlayRegistry.removeBySource(overlay.sourceWorldName, overlay.pos);
                continue;
            }

            if (isPortalOpen(tickWorld, overlay)) {
                emitOverlay(store, overlay);
            }

            // Set for every surviving overlay, including closed ones, so the clock resets rather
            // than being dropped.
            emitted = true;
        }

        if (emitted) {
            emitClockByWorld.put(tickWorldName, 0.0f);
        } else {
            emitClockByWorld.remove(tickWorldName);
        }
    }

    /**
     * Invalid when the destination world is missing or not alive, or when the source section is
     * loaded but the block entity or its PortalDevice is gone. Unloaded sections are kept, so
     * overlays survive the source chunk unloading.
     */
    private static boolean isOverlayStillValid(@Nonnull World sourceWorld,
        @Nonnull PortalOverlayRegistry.ActiveOverlay overlay) {
        World destWorld = Universe.get().getWorld(overlay.destinationWorldName);
        if (!(destWorld != null && destWorld.isAlive())) {
            return false;
        }

        // if the source section is loaded, the PortalDevice block entity must still exist; unloaded sections count as valid
        if (BlockSectionUtil.sectionRefAt(sourceWorld, overlay.pos.x, overlay.pos.y, overlay.pos.z) != null) {
            Ref<ChunkStore> blockEntityRef =
                BlockModule.getBlockEntity(sourceWorld, overlay.pos.x, overlay.pos.y, overlay.pos.z);

            if (blockEntityRef == null) {
                return false;
            }

            PortalDevice device = sourceWorld.getChunkStore().getStore()
                .getComponent(blockEntityRef, PortalDevice.getComponentType());

            return device != null;
        }

        return true;
    }

    /**
     * Open means the block's state equals the device config's on-state. The state is read relative
     * to the device's base block type when it has one, otherwise from the block's current
     * interaction state. A missing block, block entity, device or config counts as closed, but the
     * overlay is kept.
     */
    private static boolean isPortalOpen(@Nonnull World sourceWorld, @Nonnull PortalOverlayRegistry.ActiveOverlay overlay) {
        BlockType current = BlockSectionUtil.getBlockType(sourceWorld, overlay.pos.x, overlay.pos.y, overlay.pos.z);

        if (current == null) {
            return false;
        }

        Ref<ChunkStore> blockEntityRef =
            BlockModule.getBlockEntity(sourceWorld, overlay.pos.x, overlay.pos.y, overlay.pos.z);

        PortalDevice device = blockEntityRef != null
            ? sourceWorld.getChunkStore().getStore().getComponent(blockEntityRef, PortalDevice.getComponentType())
            : null;

        if (device == null || device.getConfig() == null) {
            return false;
        }

        BlockType base = device.getBaseBlockType();
        String state = base != null
            ? base.getStateForBlock(current)
            : current.getCurrentInteractionState();

        return device.getConfig().getOnState().equals(state);
    }

    /**
     * Yaw comes from the stored rotation index via RotationTuple. Only players within 75 blocks of
     * the origin are collected, into a thread-local list shared by both spawns. The tint layer
     * uses the overlay's color, and the plain layer uses white.
     */
    private static void emitOverlay(@Nonnull Store<EntityStore> store, @Nonnull PortalOverlayRegistry.ActiveOverlay overlay) {
        Vector3d position = new Vector3d(overlay.pos.x + 0.5D, overlay.pos.y + PORTAL_CENTER_Y_OFFSET, overlay.pos.z + 0.5D);
        RotationTuple rotationTuple = RotationTuple.get(overlay.rotation);
        float yaw = (float) rotationTuple.yaw().getRadians();

        SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial = store.getResource(
            EntityModule.get().getPlayerSpatialResourceType()
        );
        List<Ref<EntityStore>> playerRefs = SpatialResource.getThreadLocalReferenceList();
        playerSpatial.getSpatialStructure().collect(position, 75.0D, playerRefs);

        // The tint layer needs both a system id and a color; either alone is skipped.
        if (overlay.tintParticleSystemId != null && overlay.tintColor != null) {
            ParticleUtil.spawnParticleEffect(
                overlay.tintParticleSystemId, position, yaw, 0f, 0f, OVERLAY_SCALE,
                overlay.tintColor, playerRefs, store
            );
        }

        if (overlay.particleSystemId != null) {
            ParticleUtil.spawnParticleEffect(
                overlay.particleSystemId, position, yaw, 0f, 0f, OVERLAY_SCALE,
                OVERLAY_COLOR, playerRefs, store
            );
        }
    }
}
