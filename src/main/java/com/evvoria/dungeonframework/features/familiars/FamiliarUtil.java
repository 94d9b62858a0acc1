package com.evvoria.dungeonframework.features.familiars;

import com.evvoria.dungeonframework.features.familiars.component.FamiliarComponent;
import com.evvoria.dungeonframework.utils.BlockClearanceUtil;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Shared familiar-spawn logic: spawns the familiar NPC with its owner
 * component and finds a clear spawn position.
 */
public final class FamiliarUtil {

    /**
     * Passed as the attempt limit to BlockClearanceUtil.findClearPositionAbove.
     */
    private static final int MAX_LIFT_TRIES = 3;

    private FamiliarUtil() {
    }

    @Nullable
    public static Ref<EntityStore> spawnFamiliarEntity(
            @Nonnull Store<EntityStore> store,
            @Nonnull UUID ownerUuid,
            @Nonnull String familiarId,
            @Nonnull Vector3d spawnPos) {
        int roleIndex = NPCPlugin.get().getIndex(familiarId);
        // The familiar id must name an NPC role. An unknown id spawns nothing and returns null.
        if (roleIndex < 0) {
            return null;
        }
        Pair<Ref<EntityStore>, NPCEntity> result = NPCPlugin.get().spawnEntity(
                store,
                roleIndex,
                spawnPos,
                Rotation3f.ZERO,
                null,
                (entity, holder, ignoredStore) -> {
                    // The owner tag and the protection components are set on the holder in the
                    // spawn callback, so the entity is spawned with them. The entity is tagged
                    // with its owner and made invulnerable and intangible.
                    holder.addComponent(
                            FamiliarComponent.getComponentType(),
                            new FamiliarComponent(ownerUuid, familiarId));
                    holder.ensureComponent(Invulnerable.getComponentType());
                    holder.ensureComponent(Intangible.getComponentType());
                },
                null);

        // Returns null when NPCPlugin gives no spawn result.
        return result != null ? result.first() : null;
    }

    /**
     * Looks for a clear spawn position above the desired one via BlockClearanceUtil.
     *
     * @param world           the world to check
     * @param desired         preferred spawn position
     * @param ownerFallback   the owner's position
     * @return the position to spawn at
     */
    @Nonnull
    public static Vector3d findSafeSpawnPosition(
            @Nonnull World world,
            @Nonnull Vector3d desired,
            @Nonnull Vector3d ownerFallback) {
        return BlockClearanceUtil.findClearPositionAbove(world, desired, ownerFallback, MAX_LIFT_TRIES);
    }
}
