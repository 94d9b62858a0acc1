// Part of the stand-in for the game server API: the block component of a portal device: its config, base block and destination.
package com.hypixel.hytale.builtin.portals.components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.UUID;

public class PortalDevice implements Component<ChunkStore> {
    public static final BuilderCodec<PortalDevice> CODEC = BuilderCodec.builder(PortalDevice.class, PortalDevice::new)
            .append(new KeyedCodec<>("Config", PortalDeviceConfig.CODEC, true), (d, v) -> d.config = v, d -> d.config).add()
            .append(new KeyedCodec<>("BaseBlockType", Codec.STRING, true), (d, v) -> d.baseBlockTypeId = v, d -> d.baseBlockTypeId).add()
            .append(new KeyedCodec<>("DestinationWorld", Codec.UUID_BINARY, true), (d, v) -> d.destinationWorld = v, d -> d.destinationWorld).add()
            .build();
    private static final ComponentType<ChunkStore, PortalDevice> TYPE =
            ChunkStore.REGISTRY.registerComponent(PortalDevice.class, "PortalDevice", CODEC, PortalDevice::new);
    private PortalDeviceConfig config = new PortalDeviceConfig();
    private String baseBlockTypeId;
    private UUID destinationWorld;

    public PortalDevice() {
    }

    public PortalDevice(PortalDeviceConfig config, String baseBlockTypeId) {
        this.config = config;
        this.baseBlockTypeId = baseBlockTypeId;
    }

    public static ComponentType<ChunkStore, PortalDevice> getComponentType() { return TYPE; }

    public PortalDeviceConfig getConfig() { return config; }

    /** The block type whose "States" name this device's on and off blocks, or null. */
    public BlockType getBaseBlockType() { return baseBlockTypeId == null ? null : BlockType.getAssetMap().getAsset(baseBlockTypeId); }

    /** The uuid of the instance world this device opened, or null. */
    public UUID getDestinationWorld() { return destinationWorld; }
    public void setDestinationWorld(UUID destinationWorld) { this.destinationWorld = destinationWorld; }

    @Override
    public PortalDevice clone() {
        PortalDevice copy = new PortalDevice(config, baseBlockTypeId);
        copy.destinationWorld = destinationWorld;
        return copy;
    }
}
