// Part of the stand-in for the game server API: the host's "PortalDevice" page: a portal device used with a portal key.
package com.hypixel.hytale.builtin.portals.ui;

import com.hypixel.hytale.builtin.portals.components.PortalDevice;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

public class PortalDevicePageSupplier implements OpenCustomUIInteraction.CustomPageSupplier {
    public static final BuilderCodec<PortalDevicePageSupplier> CODEC =
            BuilderCodec.builder(PortalDevicePageSupplier.class, PortalDevicePageSupplier::new).build();

    /**
     * The page for the portal device at the context's target block: the portal type of the held item's portal key,
     * else that of the world the device already opened. Null when there is no device or no portal type.
     */
    @Override
    public CustomUIPage tryCreate(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, PlayerRef playerRef, InteractionContext context) {
        BlockPosition target = context.getTargetBlock();
        if (target == null) return null;
        World world = accessor.getExternalData().getWorld();
        Ref<ChunkStore> deviceRef = BlockModule.getBlockEntity(world, target.x, target.y, target.z);
        PortalDevice device = deviceRef == null ? null : world.getChunkStore().getStore().getComponent(deviceRef, PortalDevice.getComponentType());
        if (device == null) return null;
        PortalKey portalKey = getPortalKey(context.getHeldItem());
        PortalType portalType = portalKey != null ? portalKey.getPortalType() : getOpenedPortalType(device);
        if (portalType == null) return null;
        return new PortalDevicePage(playerRef, new Vector3i(target.x, target.y, target.z), portalType, portalKey);
    }

    /** The portal key of {@code stack}'s item, or null. */
    public static PortalKey getPortalKey(ItemStack stack) {
        Item item = stack == null || stack.isEmpty() ? null : stack.getItem();
        return item == null ? null : item.getPortalKey();
    }

    private static PortalType getOpenedPortalType(PortalDevice device) {
        World destination = device.getDestinationWorld() == null ? null : Universe.get().getWorld(device.getDestinationWorld());
        if (destination == null || !destination.isAlive()) return null;
        return destination.getEntityStore().getStore().getResource(PortalWorld.getResourceType()).getPortalType();
    }
}
