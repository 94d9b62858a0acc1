// Part of the stand-in for the game server API: portal devices open instance worlds ("PortalDevice" page) and time them.
package com.hypixel.hytale.builtin.portals;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.portals.components.PortalDevice;
import com.hypixel.hytale.builtin.portals.integrations.PortalRemovalCondition;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.builtin.portals.ui.PortalDevicePageSupplier;
import com.hypixel.hytale.builtin.portals.utils.PortalWorldUtils;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalSpawnConfig;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

import java.util.UUID;

public final class PortalsPlugin {
    /** Where players arrive in a new portal world; its return portal, if any, is the block there. */
    private static final Vector3d SPAWN_POSITION = new Vector3d(0.5, 64, 0.5);
    private static final PortalsPlugin INSTANCE = new PortalsPlugin();

    private PortalsPlugin() {
        BlockModule.get();
        InstancesPlugin.get();
        PortalDevice.getComponentType();
        EntityStore.REGISTRY.registerSystem(new PortalTimer());
        OpenCustomUIInteraction.PAGE_CODEC.register("PortalDevice", PortalDevicePageSupplier.class, PortalDevicePageSupplier.CODEC);
    }

    public static PortalsPlugin get() { return INSTANCE; }

    /**
     * Host: sends the player through a portal. The device at {@code devicePos} (may be null) leads to the world it
     * opened while that world is alive; else a new world "instance-<InstanceId>-<uuid>" of {@code portalType} opens,
     * with the limits of {@code portalKey} (may be null) or else of the portal type. Returns the world entered,
     * or null when the player has used up their allowed entries.
     */
    public static World enterPortal(PlayerRef playerRef, PortalType portalType, PortalKey portalKey, Vector3i devicePos) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) throw new IllegalStateException(playerRef.getUsername() + " is in no world");
        World source = ref.getStore().getExternalData().getWorld();
        PortalDevice device = null;
        if (devicePos != null) {
            Ref<ChunkStore> deviceRef = BlockModule.getBlockEntity(source, devicePos.x, devicePos.y, devicePos.z);
            device = deviceRef == null ? null : source.getChunkStore().getStore().getComponent(deviceRef, PortalDevice.getComponentType());
        }
        UUID destination = device == null ? null : device.getDestinationWorld();
        World target = destination == null ? null : Universe.get().getWorld(destination);
        if (target == null || !target.isAlive()) {
            target = openPortalWorld(source, portalType, portalKey, device == null ? null : device.getBaseBlockType());
            if (device != null) device.setDestinationWorld(target.getWorldConfig().getUuid());
        }
        PortalWorld portalWorld = target.getEntityStore().getStore().getResource(PortalWorld.getResourceType());
        int allowed = portalWorld.getAllowedEntryCount();
        if (allowed > 0 && portalWorld.getEntryCount(playerRef.getUuid()) >= allowed) return null;
        portalWorld.recordEntry(playerRef.getUuid());
        portalWorld.startTimer();
        Universe.get().movePlayer(playerRef, target, false);
        Ref<EntityStore> arrived = playerRef.getReference();
        TransformComponent transform = arrived.getStore().getComponent(arrived, TransformComponent.getComponentType());
        if (transform != null && portalWorld.getSpawnPoint() != null) transform.getPosition().set(portalWorld.getSpawnPoint().getPosition());
        return target;
    }

    /**
     * Host: opens a new world of {@code portalType} entered from {@code source}, its PortalWorld set up; its return
     * portal is the spawn config's override block, else {@code deviceBlock} (the base block of the device entered by).
     */
    public static World openPortalWorld(World source, PortalType portalType, PortalKey portalKey, BlockType deviceBlock) {
        World world = Universe.get().addWorld("instance-" + portalType.getInstanceId() + "-" + UUID.randomUUID());
        InstanceWorldConfig.ensureAndGet(world.getWorldConfig()).setReturnWorld(source.getName());
        int baseTime = portalKey != null ? portalKey.getTimeLimitSeconds() : portalType.getTimeLimitSeconds();
        int timeLimit = baseTime > 0 ? baseTime + PortalWorldUtils.getExtraTimeLimitSeconds(portalType) : 0;
        int allowed = portalKey != null ? portalKey.getAllowedEntryCount() : portalType.getAllowedEntryCount();
        PortalWorld portalWorld = world.getEntityStore().getStore().getResource(PortalWorld.getResourceType());
        portalWorld.init(world, portalType, timeLimit, new PortalRemovalCondition(timeLimit),
                GameplayConfig.getAssetMap().getAsset(portalType.getGameplayConfig()), allowed);
        portalWorld.setSpawnPoint(new Transform(new Vector3d(SPAWN_POSITION), new Rotation3f()));
        PortalSpawnConfig spawn = portalType.getSpawn();
        String returnBlock = spawn.getReturnBlockOverrideId() != null ? spawn.getReturnBlockOverrideId()
                : deviceBlock != null ? deviceBlock.getId() : null;
        if (spawn.isSpawningReturnPortal() && returnBlock != null && BlockType.getAssetMap().getAsset(returnBlock) != null) {
            BlockModule.placeBlock(world, (int) Math.floor(SPAWN_POSITION.x), (int) Math.floor(SPAWN_POSITION.y),
                    (int) Math.floor(SPAWN_POSITION.z), returnBlock, 0, null);
        }
        return world;
    }

    /** Counts down the remaining seconds of each portal world whose timer has started. */
    public static final class PortalTimer extends TickingSystem<EntityStore> {
        @Override
        public void tick(float dt, int systemIndex, Store<EntityStore> store) {
            PortalWorld portalWorld = store.getResource(PortalWorld.getResourceType());
            if (portalWorld.exists() && portalWorld.hasTimeLimit() && portalWorld.isTimerStarted()) {
                portalWorld.setRemainingSeconds(portalWorld.getRemainingSeconds(store.getExternalData().getWorld()) - dt);
            }
        }
    }
}
