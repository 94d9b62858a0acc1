/*
 * Ties a familiar's lifetime to its owner's death and respawn by reacting when DeathComponent is
 * added to or removed from players that also carry PlayerFamiliarComponent. On death, the familiar
 * entity is queued for removal and the stored reference is cleared. The active familiar ID is
 * kept, so when DeathComponent is removed a deferred task can spawn a new familiar at the player's
 * position and store its reference. The Player, PlayerFamiliarComponent and DeathComponent types
 * must already be registered when the constructor runs, since it reads all three.
 */
package com.evvoria.dungeonframework.features.familiars.system;

import com.evvoria.dungeonframework.features.familiars.FamiliarUtil;
import com.evvoria.dungeonframework.features.familiars.component.PlayerFamiliarComponent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * When a player dies (DeathComponent added), despawn their active familiar.
 * When the player respawns (DeathComponent removed), respawn the familiar near the player.
 */
public final class FamiliarDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {

    private final ComponentType<EntityStore, DeathComponent> deathComponentType;
    @Nonnull
    private final Query<EntityStore> query;

    public FamiliarDeathSystem() {
        this.deathComponentType = DeathComponent.getComponentType();
        // Restricts the callbacks to entities that are players and also hold
        // PlayerFamiliarComponent, besides the death component being watched.
        this.query = Query.and(
                Player.getComponentType(),
                PlayerFamiliarComponent.getComponentType(),
                deathComponentType
        );
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return this.query;
    }

    @Nonnull
    @Override
    public ComponentType<EntityStore, DeathComponent> componentType() {
        return this.deathComponentType;
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> playerRef, @Nonnull DeathComponent component,
                                  @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Despawn familiar when player dies and clear the stored ref
        PlayerFamiliarComponent pfc = store.getComponent(playerRef, PlayerFamiliarComponent.getComponentType());
        // Guards against the component being absent despite the query. In that case nothing is
        // removed.
        if (pfc == null) return;

        Ref<EntityStore> familiarRef = pfc.getFamiliarRef();
        // Removal is queued only for a reference that is still valid and belongs to this same
        // store. A stale or foreign reference is skipped without error.
        if (familiarRef != null && familiarRef.isValid() && familiarRef.getStore() == store) {
            commandBuffer.tryRemoveEntity(familiarRef, RemoveReason.REMOVE);
        }
        // Cleared in every case, so a dead or foreign reference is never reused later. The active
        // familiar ID is left as it was so respawn can use it.
        pfc.setFamiliarRef(null);
    }

    /**
     * Replacing one DeathComponent with another changes nothing. Only adding or removing the
     * component affects the familiar.
     */
    @Override
    public void onComponentSet(@Nonnull Ref<EntityStore> ref, DeathComponent oldComponent,
                                @Nonnull DeathComponent newComponent, @Nonnull Store<EntityStore> store,
                                @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Not used
    }

    @Override
    public void onComponentRemoved(@Nonnull Ref<EntityStore> playerRef, @Nonnull DeathComponent component,
                                    @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Player respawned — respawn their familiar near them, deferred through the command buffer
        commandBuffer.run(s -> {
            // The task runs after the callback returns, so the player may have been removed in the
            // meantime. Every lookup below is repeated against the store the task receives.
            if (!playerRef.isValid()) return;

            PlayerFamiliarComponent pfc = s.getComponent(playerRef, PlayerFamiliarComponent.getComponentType());
            if (pfc == null) return;

            String familiarId = pfc.getActiveFamiliarId();
            // A player with no active familiar ID gets nothing spawned.
            if (familiarId == null) return;

            UUIDComponent uuidComponent = s.getComponent(playerRef, UUIDComponent.getComponentType());
            // Spawning needs the owner's UUID to link the new familiar back to this player.
            // Without it, the task stops.
            if (uuidComponent == null) return;

            UUID ownerUuid = uuidComponent.getUuid();
            TransformComponent transform = s.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) return;

            // Copied so the spawn position does not share the player's live position vector.
            Vector3d spawnPos = new Vector3d(transform.getPosition());
            Ref<EntityStore> familiarRef = FamiliarUtil.spawnFamiliarEntity(s, ownerUuid, familiarId, spawnPos);
            // If spawning returns null, the reference stays null, as it was left at death.
            if (familiarRef != null) {
                pfc.setFamiliarRef(familiarRef);
            }
        });
    }
}
