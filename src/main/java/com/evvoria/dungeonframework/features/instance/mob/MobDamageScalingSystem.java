/*
 * Multiplies the damage that NPC attackers deal in an instance world by the damage multiplier from
 * the world's active modifiers. The handler runs a series of early-return checks on the damage and
 * its source, and only then asks MobScalingService for the modifiers and for the boss-or-mob
 * decision. The amount is rewritten in place on the Damage event, so ApplyDamage later subtracts
 * the scaled value.
 */
package com.evvoria.dungeonframework.features.instance.mob;

import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Scales damage dealt by instance monsters after the core filter group
 * ({@link DamageModule#getFilterDamageGroup()}) but before
 * {@link DamageSystems.ApplyDamage} subtracts the amount from health.
 */
public final class MobDamageScalingSystem extends DamageEventSystem {

    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
        new SystemGroupDependency<>(Order.AFTER, DamageModule.get().getFilterDamageGroup()),
        new SystemDependency<>(Order.BEFORE, DamageSystems.ApplyDamage.class)
    );

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Entities without a stat map are not matched; every check below concerns the attacker
        // named in the damage source, not the entity being hit.
        return Query.and(EntityStatMap.getComponentType());
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // Cancelled events and amounts of zero or less are left untouched, since there is nothing
        // to scale.
        if (damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }
        Damage.Source source = damage.getSource();
        // Damage without an entity source is never scaled.
        if (!(source instanceof Damage.EntitySource entitySource)) {
            return;
        }
        Ref<EntityStore> attackerRef = entitySource.getRef();
        // An attacker ref that is no longer valid is skipped before any component lookup.
        if (!attackerRef.isValid()) {
            return;
        }
        // Player attackers are excluded, so only NPC damage is affected.
        if (store.getComponent(attackerRef, PlayerRef.getComponentType()) != null) {
            return;
        }
        ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
        // When the NPC component type is unavailable, no attacker can qualify.
        if (npcType == null) {
            return;
        }
        if (store.getComponent(attackerRef, npcType) == null) {
            return;
        }
        // Familiars and summoned mounts deal unscaled damage.
        if (MobScalingService.isCompanion(attackerRef, store)) {
            return;
        }

        World world = store.getExternalData().getWorld();
        // This is null outside a configured instance or when the modifiers service is absent.
        InstanceModifiers modifiers = MobScalingService.resolveFor(world);
        if (modifiers == null) {
            return;
        }

        // The boss multiplier applies only to a boss asset with a boss bar that is not a miniboss,
        // so minibosses take the mob multiplier.
        double multiplier = MobScalingService.takesBossMultipliers(attackerRef, store)
            ? modifiers.getBossDamageMultiplier()
            : modifiers.getMobDamageMultiplier();
        if (multiplier == 1d) {
            return;
        }
        // The product is computed in double and narrowed to float; for example, 10 damage with a
        // multiplier of 1.5 becomes 15.0.
        damage.setAmount((float) (damage.getAmount() * multiplier));
    }
}
