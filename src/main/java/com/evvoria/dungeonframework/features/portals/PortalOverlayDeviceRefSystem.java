package com.evvoria.dungeonframework.features.portals;

import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.builtin.portals.components.PortalDevice;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

import javax.annotation.Nonnull;

/**
 * When a portal device block is removed (broken or replaced, not unloaded), drops the overlay
 * that portal drew, so its particles stop with the block.
 */
public final class PortalOverlayDeviceRefSystem extends RefSystem<ChunkStore> {

    @Nonnull
    @Override
    public Query<ChunkStore> getQuery() {
        return Query.and(PortalDevice.getComponentType(), BlockModule.BlockStateInfo.getComponentType());
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
        // An unloaded section keeps its portal; the tick system treats unloaded devices as valid.
        if (reason != RemoveReason.REMOVE) return;
        BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
        if (info == null) return;
        Vector3i pos = BlockSectionUtil.worldPosOf(store, info);
        if (pos == null) return;
        PortalOverlayRegistry.removeBySource(store.getExternalData().getWorld().getName(), pos);
    }
}
