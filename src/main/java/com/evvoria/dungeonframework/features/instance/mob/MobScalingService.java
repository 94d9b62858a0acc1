package com.evvoria.dungeonframework.features.instance.mob;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.boss.BossComponent;
import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.evvoria.dungeonframework.features.familiars.component.FamiliarComponent;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.features.instance.modifiers.PartyScaling;
import com.evvoria.dungeonframework.features.mounts.SummonedMountComponent;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the active {@link InstanceModifiers} and party scaling for an instance
 * world, tracks per-world party sizes and remembered drop lists, and identifies
 * companions ({@link FamiliarComponent} or {@link SummonedMountComponent}) that
 * are exempt from scaling.
 */
public final class MobScalingService {

    /**
     * Keyed by entity UUID. An entry exists only while a replacement drop list is active, and is
     * removed when the original is restored or the entity is removed.
     */
    private static final Map<UUID, String> originalDropLists = new ConcurrentHashMap<>();
    // High-water player count per world.
    private static final Map<String, Integer> partyByWorld = new ConcurrentHashMap<>();

    private MobScalingService() {
    }

    /** The role's original drop list id remembered for the entity, or null. */
    public static @Nullable String getOriginalDropList(@Nonnull UUID entityUuid) {
        return originalDropLists.get(entityUuid);
    }

    /** Remembers the role's original drop list id, or leaves the existing one untouched. */
    public static void rememberOriginalDropList(@Nonnull UUID entityUuid, @Nonnull String original) {
        // putIfAbsent keeps the first original, so a later call cannot record a replacement as the
        // original.
        originalDropLists.putIfAbsent(entityUuid, original);
    }

    /** Drops the remembered original for the entity. */
    public static void forgetOriginalDropList(@Nonnull UUID entityUuid) {
        originalDropLists.remove(entityUuid);
    }

    /** The entity's UUID, or null when the entity has no {@link UUIDComponent}. */
    public static @Nullable UUID getEntityUuid(@Nonnull Ref<EntityStore> ref,
                                               @Nonnull ComponentAccessor<EntityStore> accessor) {
        UUIDComponent uuidComponent = accessor.getComponent(ref, UUIDComponent.getComponentType());
        return uuidComponent != null ? uuidComponent.getUuid() : null;
    }

    /**
     * The active modifiers for the given world, or null when the modifiers service
     * is unavailable or the world has no resolvable instance config.
     */
    public static @Nullable InstanceModifiers resolveFor(@Nonnull World world) {
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) return null;
        String instanceId = InstanceUtil.getDungeonId(world);
        if (instanceId == null) return null;
        // A dungeon id without a config asset is treated as not an instance, and nothing is
        // scaled.
        if (DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId) == null) return null;
        return svc.getActiveModifiers(world.getName(), instanceId);
    }

    /**
     * The party scaling that governs the given world, or null when neither the
     * active modifiers nor the instance config provide one.
     */
    public static @Nullable PartyScaling resolvePartyScaling(@Nonnull World world,
                                                             @Nullable InstanceModifiers modifiers) {
        // Party scaling from the active modifiers takes precedence over the instance config's.
        if (modifiers != null && modifiers.getPartyScaling() != null) {
            return modifiers.getPartyScaling();
        }
        String instanceId = InstanceUtil.getDungeonId(world);
        if (instanceId == null) {
            return null;
        }
        DungeonFrameworkInstanceConfigAsset asset =
            DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId);
        return asset != null ? asset.getPartyScaling() : null;
    }

    /**
     * The party size for the given world: a high-water mark of the non-spectator
     * player count (at least 1) since the world's entry was last cleared.
     */
    public static int partySize(@Nonnull World world) {
        // Calling this also advances the mark. With a stored 3 and 2 players present, it stays 3.
        // With no entry and 0 players, it becomes 1.
        return partyByWorld.merge(world.getName(), Math.max(1, world.getNonSpectatorPlayerCount()), Math::max);
    }

    /** Clears the world's party size high-water mark. */
    public static void forgetWorld(@Nonnull String worldName) {
        partyByWorld.remove(worldName);
    }

    /**
     * A player has entered the world. In an instance world the party size mark is
     * advanced, and when it was unset or rose, every mob's health is re-scaled
     * with a party top-up.
     */
    public static void onPlayerEntered(@Nonnull World world) {
        String instanceId = InstanceUtil.getDungeonId(world);
        if (instanceId == null) {
            return;
        }
        if (DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId) == null) {
            return;
        }
        // Must be read before partySize, which updates the entry. Moving from 2 to 3 players, or
        // having no entry yet, triggers a top-up sweep; an equal or lower count does not.
        Integer before = partyByWorld.get(world.getName());
        int after = partySize(world);
        if (before == null || after > before) {
            sweepWorldHealth(world, true);
        }
    }

    /**
     * The boss asset behind the given entity, from its {@link BossComponent}
     * type id when present and from its NPC type otherwise.
     */
    public static @Nullable DungeonFrameworkBossAsset bossAssetOf(@Nonnull Ref<EntityStore> entityRef,
                                                                  @Nonnull ComponentAccessor<EntityStore> accessor) {
        String bossTypeId = null;
        BossComponent boss = accessor.getComponent(entityRef, BossComponent.getComponentType());
        // A BossComponent's type id takes precedence over the NPC type id.
        if (boss != null) {
            bossTypeId = boss.getBossTypeId();
        } else {
            ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
            NPCEntity npc = npcType != null ? accessor.getComponent(entityRef, npcType) : null;
            if (npc != null) {
                bossTypeId = npc.getNPCTypeId();
            }
        }
        return bossTypeId != null
            ? DungeonFrameworkBossAsset.getAssetMap().getAsset(bossTypeId)
            : null;
    }

    /** Whether the entity takes the boss multipliers rather than the mob ones. */
    public static boolean takesBossMultipliers(@Nonnull Ref<EntityStore> entityRef,
                                               @Nonnull ComponentAccessor<EntityStore> accessor) {
        DungeonFrameworkBossAsset asset = bossAssetOf(entityRef, accessor);
        // Minibosses take mob multipliers even when they have a boss bar.
        return asset != null && asset.getBossBar() != null && !asset.isMiniboss();
    }

    /**
     * Familiars and summoned mounts are companions, and are exempt from health and damage scaling.
     */
    public static boolean isCompanion(@Nonnull Ref<EntityStore> entityRef,
                                      @Nonnull ComponentAccessor<EntityStore> accessor) {
        return accessor.getComponent(entityRef, FamiliarComponent.getComponentType()) != null
            || accessor.getComponent(entityRef, SummonedMountComponent.getComponentType()) != null;
    }

    /** Re-applies health scaling to every NPC in the world (e.g. after a modifier change). */
    public static void sweepWorldHealth(@Nonnull World world) {
        sweepWorldHealth(world, false);
    }

    /**
     * Re-applies health scaling to every NPC in the world. With {@code partyTopUp}
     * living mobs are granted the added max without resurrecting mobs at zero.
     */
    public static void sweepWorldHealth(@Nonnull World world, boolean partyTopUp) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        // Refs are collected before scaling because applyScaling can add a PartySizeComponent
        // through the store, changing entity archetypes while the chunks are being walked.
        List<Ref<EntityStore>> refs = new ArrayList<>();
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                refs.add(chunk.getReferenceTo(i));
            }
        });
        for (Ref<EntityStore> ref : refs) {
            if (ref.isValid()) {
                // The store is both reader and writer, so writes apply at once. A sweep never
                // heals to full; at most it grants a party top-up.
                MobHealthScalingSystem.applyScaling(world, ref, store, store, false, partyTopUp);
            }
        }
    }

    /**
     * Re-picks the drop list of every NPC in the world (e.g. after a modifier
     * change), so already-spawned mobs follow the current configuration.
     */
    public static void sweepWorldDropLists(@Nonnull World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        // Swapping only writes a field on the role and adds no components, so it runs during
        // iteration.
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref.isValid()) {
                    MobDropListSwapSystem.applyDropListSwap(world, ref, store);
                }
            }
        });
    }

    /**
     * The drop list an instance mob should roll: the one the active modifiers
     * resolve, or the given id when the world is null, not a configured instance,
     * or has no active modifiers.
     */
    public static @Nonnull String resolveDropList(@Nullable World world, @Nonnull String dropListId) {
        // A null world means the id is returned unchanged.
        if (world == null) {
            return dropListId;
        }
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) return dropListId;
        String instanceId = InstanceUtil.getDungeonId(world);
        if (instanceId == null) return dropListId;
        if (DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId) == null) {
            return dropListId;
        }
        InstanceModifiers mods = svc.getActiveModifiers(world.getName(), instanceId);
        return mods != null ? mods.resolveDropList(dropListId) : dropListId;
    }
}
