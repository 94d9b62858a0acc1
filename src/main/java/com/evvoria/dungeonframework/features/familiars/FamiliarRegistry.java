/*
 * Keeps one familiar ref per owner UUID in a static concurrent map. register replaces any earlier
 * entry for that owner. get hides refs that are invalid or that belong to a different store.
 */
package com.evvoria.dungeonframework.features.familiars;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class FamiliarRegistry {

    @Nonnull
    private static final Map<UUID, Ref<EntityStore>> ACTIVE = new ConcurrentHashMap<>();

    private FamiliarRegistry() {
    }

    public static void register(@Nonnull UUID ownerUuid, @Nonnull Ref<EntityStore> ref) {
        ACTIVE.put(ownerUuid, ref);
    }

    public static void unregister(@Nonnull UUID ownerUuid, @Nonnull Ref<EntityStore> ref) {
        // Two-argument remove only drops the entry if it still holds this ref, so a late
        // unregister cannot drop a newer familiar.
        ACTIVE.remove(ownerUuid, ref);
    }

    @Nullable
    public static Ref<EntityStore> get(@Nonnull UUID ownerUuid, @Nonnull Store<EntityStore> store) {
        Ref<EntityStore> ref = ACTIVE.get(ownerUuid);
        if (ref != null && ref.isValid() && ref.getStore() == store) {
            return ref;
        }
        return null;
    }
}
