package com.evvoria.dungeonframework.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entity lookups shared by the features.
 */
public final class EntityUtils {

    private EntityUtils() {}

    /** The entity's UUID, or null when the ref is no longer valid or has no UUID component. */
    @Nullable
    public static UUID getUuid(@Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        UUIDComponent uuid = ref.getStore().getComponent(ref, UUIDComponent.getComponentType());
        return uuid != null ? uuid.getUuid() : null;
    }

    /** The UUID of the player's entity, or null when the player is in no world. */
    @Nullable
    public static UUID getUuid(@Nonnull PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        return ref != null ? getUuid(ref) : null;
    }
}
