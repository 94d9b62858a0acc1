package com.evvoria.dungeonframework.features.instance.mob;

import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.features.instance.modifiers.PartyScaling;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

/**
 * Applies the active {@link InstanceModifiers} health multiplier (plus the
 * {@link PartyScaling} bonus) to non-companion instance NPCs when they are
 * added, by putting a multiplicative MAX modifier onto their health stat.
 * Freshly spawned mobs are healed to the new max.
 */
public final class MobHealthScalingSystem extends RefSystem<EntityStore> {

    /**
     * This key identifies this system's modifier on the health stat. putModifier replaces it and
     * removeModifier clears it, so only one scaling modifier exists per entity.
     */
    public static final String MODIFIER_KEY = "EvvoRia:DungeonFramework.HealthScale";

    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(NPCEntity.getComponentType(), EntityStatMap.getComponentType());
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        World world = store.getExternalData().getWorld();
        // Only newly spawned entities are healed to the scaled max.
        boolean newlySpawned = reason == AddReason.SPAWN;
        // The add path never grants a party top-up; the party size is latched at this point
        // instead.
        applyScaling(world, ref, store, commandBuffer, newlySpawned, false);
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    /**
     * Records the party size on the entity via {@link PartySizeComponent}, only
     * ever growing it, and returns it.
     */
    private static int latchPartySize(@Nonnull World world, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull Store<EntityStore> store,
                                      @Nonnull ComponentAccessor<EntityStore> writer) {
        PartySizeComponent latched = store.getComponent(ref, PartySizeComponent.getComponentType());
        // The result is never below the latched value or 1. Latched 4 with a world size of 3 gives
        // 4. Latched 2 with a world size of 3 gives 3.
        int players = Math.max(latched != null ? latched.getPlayers() : 1, MobScalingService.partySize(world));
        if (latched == null) {
            // On the add path the writer is the command buffer, so the component appears later.
            // The returned value, not the store, carries the size for this call.
            writer.putComponent(ref, PartySizeComponent.getComponentType(), new PartySizeComponent(players));
        } else if (players > latched.getPlayers()) {
            // Grown in place and never shrunk, so a mob's health scaling does not drop when
            // players leave.
            latched.setPlayers(players);
        }
        return players;
    }

    /**
     * Applies health scaling to a single instance entity. Shared by the add path
     * ({@link #onEntityAdded}) and by full-world sweeps. With {@code healToMax}
     * the health is set to the new max. With {@code partyTopUp} a living entity
     * is granted only the added max. With neither flag only the modifier is
     * replaced.
     */
    static void applyScaling(@Nonnull World world, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull Store<EntityStore> store, @Nonnull ComponentAccessor<EntityStore> writer,
                                     boolean healToMax, boolean partyTopUp) {
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) {
            return;
        }
        EntityStatValue health = stats.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return;
        }

        // Companions keep 1.0, which removes any scaling modifier below.
        double multiplier = 1d;
        if (!MobScalingService.isCompanion(ref, store)) {
            InstanceModifiers modifiers = MobScalingService.resolveFor(world);
            DungeonFrameworkBossAsset bossAsset = MobScalingService.bossAssetOf(ref, store);
            boolean miniboss = bossAsset != null && bossAsset.isMiniboss();
            // A boss needs a boss bar and must not be a miniboss, the same rule
            // takesBossMultipliers uses for damage.
            boolean boss = bossAsset != null && bossAsset.getBossBar() != null && !miniboss;

            if (modifiers != null) {
                multiplier = boss ? modifiers.getBossHealthMultiplier() : modifiers.getMobHealthMultiplier();
            }
            // Party scaling can come from the instance config even when no modifiers are active.
            // In that case it multiplies a base of 1.0.
            PartyScaling party = MobScalingService.resolvePartyScaling(world, modifiers);
            if (party != null) {
                double perPlayer = boss ? party.getBossHealthPerPlayer()
                    : miniboss ? party.getMinibossHealthPerPlayer() : party.getMobHealthPerPlayer();
                // The two factors compound. A health multiplier of 2.0 and a party factor of 1.5
                // give 3.0.
                multiplier *= party.healthMultiplier(perPlayer,
                    latchPartySize(world, ref, store, writer));
            }
        }

        // Read before the modifier changes, so the top-up below can grant exactly the difference
        // in max.
        float previousMax = health.getMax();
        if (multiplier == 1d) {
            // Removing the modifier returns the max to its base. Current health is not adjusted
            // here.
            stats.removeModifier(health.getIndex(), MODIFIER_KEY);
            return;
        }

        StaticModifier modifier = new StaticModifier(
            Modifier.ModifierTarget.MAX,
            StaticModifier.CalculationType.MULTIPLICATIVE,
            (float) multiplier
        );
        // putModifier replaces any existing modifier registered under the same key,
        // so a full-world sweep recomputes from base each time and never compounds.
        stats.putModifier(health.getIndex(), MODIFIER_KEY, modifier);
        if (healToMax) {
            stats.setStatValue(health.getIndex(), health.getMax());
        } else if (partyTopUp && health.get() > 0f
                && store.getComponent(ref, DeathComponent.getComponentType()) == null) {
            // For example, a max rising from 100 to 150 grants 50 on top of current health rather
            // than a full heal. A shrinking max removes nothing. Mobs at zero health or carrying a
            // DeathComponent are not revived.
            float gained = health.getMax() - previousMax;
            if (gained > 0f) {
                stats.addStatValue(health.getIndex(), gained);
            }
        }
    }
}
