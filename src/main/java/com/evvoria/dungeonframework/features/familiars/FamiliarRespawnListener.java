/*
 * On PlayerReadyEvent, schedules a task on the player's world that reattaches or respawns the
 * familiar named in the player's PlayerFamiliarComponent. The task rechecks the store and the ref,
 * and skips worlds the config blocks. It then builds a spawn position from the asset's offset and
 * passes it through FamiliarUtil's clearance search. A ref already in FamiliarRegistry for that
 * owner and store is preferred over spawning a new NPC. Only the component's ref is written here.
 */
package com.evvoria.dungeonframework.features.familiars;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.familiars.asset.DungeonFrameworkFamiliarAsset;
import com.evvoria.dungeonframework.features.familiars.component.PlayerFamiliarComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Restores a player's active familiar once the player is ready in a world.
 * The familiar is spawned at the player's current position plus the familiar's
 * teleport offset (or a default offset), moved to a clear spot if needed.
 */
public final class FamiliarRespawnListener {

    /**
     * Used when the active familiar id has no asset in the asset map.
     */
    @Nonnull
    private static final Vector3d DEFAULT_REJOIN_OFFSET = new Vector3d(1.5, 0.5, 1.5);

    private FamiliarRespawnListener() {
    }

    public static void register(@Nonnull EventRegistry events) {
        events.registerGlobal(PlayerReadyEvent.class, FamiliarRespawnListener::onPlayerReady);
    }

    private static void onPlayerReady(@Nonnull PlayerReadyEvent event) {
        Ref<EntityStore> playerRef = event.getPlayerRef();
        // Cheap check before touching the store; it is repeated inside the task because the ref
        // can go invalid before the task runs.
        if (!playerRef.isValid()) {
            return;
        }
        Store<EntityStore> store = playerRef.getStore();
        World world = store.getExternalData().getWorld();
        // Deferred to the world's executor: everything inside may run later, so each precondition
        // is checked again there.
        world.execute(() -> {
            if (store.isShutdown()) {
                return;
            }
            if (!playerRef.isValid()) {
                return;
            }
            // Blocking is configured per world, matched by world name.
            if (DungeonFramework.get().getConfig().isFamiliarsBlockedIn(world.getName())) {
                return;
            }
            PlayerFamiliarComponent pfc = store.getComponent(playerRef, PlayerFamiliarComponent.getComponentType());
            if (pfc == null) {
                return;
            }
            String familiarId = pfc.getActiveFamiliarId();
            // A null id means the player has no active familiar to restore.
            if (familiarId == null) {
                return;
            }
            UUIDComponent uuidComponent = store.getComponent(playerRef, UUIDComponent.getComponentType());
            if (uuidComponent == null) {
                return;
            }
            UUID ownerUuid = uuidComponent.getUuid();
            TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
                return;
            }
            DungeonFrameworkFamiliarAsset asset = DungeonFrameworkFamiliarAsset.getAssetMap().getAsset(familiarId);

            // Example with the default offset: a player at (10, 64, 10) gives a candidate of
            // (11.5, 64.5, 11.5) before the clearance search.
            Vector3d offset = asset != null ? asset.getTeleportOffset() : DEFAULT_REJOIN_OFFSET;
            Vector3d playerPos = transform.getPosition();
            Vector3d spawnPos = new Vector3d(
                    playerPos.x + offset.x,
                    playerPos.y + offset.y,
                    playerPos.z + offset.z);
            // The player's own position is passed as the fallback the clearance search may return.
            spawnPos = FamiliarUtil.findSafeSpawnPosition(world, spawnPos, playerPos);

            // Clear before spawning so if spawnFamiliarEntity fails the component isn't left with a stale ref
            pfc.setFamiliarRef(null);

            // Reuse an already registered familiar instead of spawning a second one
            Ref<EntityStore> existingRef = FamiliarRegistry.get(ownerUuid, store);
            if (existingRef != null) {
                // On this path the computed spawnPos is unused, and the existing familiar is not
                // moved.
                pfc.setFamiliarRef(existingRef);
                return;
            }

            // Returns null when the id is not a known NPC role or the spawn produces nothing; the
            // component's ref then stays null, as cleared above.
            Ref<EntityStore> familiarRef = FamiliarUtil.spawnFamiliarEntity(
                    store,
                    ownerUuid,
                    familiarId,
                    spawnPos);
            if (familiarRef != null) {
                pfc.setFamiliarRef(familiarRef);
            }
        });
    }
}
