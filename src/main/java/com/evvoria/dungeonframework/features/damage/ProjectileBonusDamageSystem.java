/*
 * Raises the amount of a pending projectile hit using the shooter's worn armor. The damage
 * pipeline calls handle for damage on entities matched by the stat-map query. handle keeps only
 * live, positive hits whose source is a player entity in the same store with an armor inventory.
 * It then sums every armor modifier keyed by the hit's damage cause and rewrites the amount once.
 * The dependency set places it after the filter damage group and before ApplyDamage, so the bonus
 * is computed on the filtered amount and is the amount that gets applied.
 */
package com.evvoria.dungeonframework.features.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds bonus damage to projectile hits fired by a player, using the damage
 * enhancement values of the shooter's equipped armor for the hit's damage cause.
 * Runs after the filter damage group and before damage is applied.
 */
public final class ProjectileBonusDamageSystem extends DamageEventSystem {

    /**
     * Asset id looked up in the DamageCause asset map, so that projectile damage without a
     * ProjectileSource is still recognised.
     */
    private static final String PROJECTILE_CAUSE_ID = "Projectile";

    /**
     * Built once per instance: AFTER the filter group means the amount read here has already
     * passed filtering, and BEFORE ApplyDamage means the scaled amount is the one applied.
     */
    @Nonnull
    private final Set<Dependency<EntityStore>> dependencies = Set.of(
            new SystemGroupDependency<>(Order.AFTER, DamageModule.get().getFilterDamageGroup()),
            new SystemDependency<>(Order.BEFORE, DamageSystems.ApplyDamage.class));

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return this.dependencies;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The query only limits which damaged entities this system sees; the shooter is reached
        // separately, through the damage source.
        return EntityStatMap.getComponentType();
    }

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // With no group, ordering comes from getDependencies alone.
        return null;
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage) {
        // Nothing to scale on a cancelled or non-positive hit; without this a zero-damage hit with
        // a flat bonus of 3 would become a 3-damage hit.
        if (damage.isCancelled() || damage.getAmount() <= 0.0f) {
            return;
        }

        // The pattern binding supplies the shooter ref used below, and non-entity sources stop
        // here.
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            return;
        }

        // Only projectile hits: either a projectile source or the projectile damage cause.
        int damageCauseIndex = damage.getDamageCauseIndex();
        boolean isProjectile = damage.getSource() instanceof Damage.ProjectileSource;
        if (!isProjectile) {
            // An unregistered id comes back as Integer.MIN_VALUE, which the next check treats as
            // having no projectile cause.
            int projectileCauseIndex = DamageCause.getAssetMap().getIndex(PROJECTILE_CAUSE_ID);
            if (projectileCauseIndex == Integer.MIN_VALUE || damageCauseIndex != projectileCauseIndex) {
                return;
            }
        }

        Ref<EntityStore> ref = entitySource.getRef();
        // A stale ref, or a shooter living in another store, cannot be read through this command
        // buffer, so the hit is left unchanged.
        if (!ref.isValid() || ref.getStore() != store) {
            return;
        }

        // Only player shooters get the bonus.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }

        InventoryComponent.Armor armorComponent = commandBuffer.getComponent(
                ref, InventoryComponent.Armor.getComponentType());
        if (armorComponent == null) {
            return;
        }

        // Uses the hit's own cause, which for a ProjectileSource hit may differ from the
        // projectile cause; the armor enhancement maps are keyed by this cause.
        DamageCause damageCause = DamageCause.getAssetMap().getAsset(damageCauseIndex);
        if (damageCause == null) {
            return;
        }

        ItemContainer armorContainer = armorComponent.getInventory();
        if (armorContainer == null) {
            return;
        }

        float flatAdd = 0.0f;
        float percentAdd = 0.0f;

        // Every slot contributes, so flat and percent values add up across all pieces and all of
        // their modifiers for this cause.
        for (short i = 0; i < armorContainer.getCapacity(); i++) {
            ItemStack armorPiece = armorContainer.getItemStack(i);
            if (armorPiece == null || armorPiece.isEmpty()) {
                continue;
            }

            Item armorItem = armorPiece.getItem();
            ItemArmor itemArmor = armorItem.getArmor();
            if (itemArmor == null) {
                continue;
            }

            Map<DamageCause, StaticModifier[]> enhancements = itemArmor.getDamageEnhancementValues();
            if (enhancements == null) {
                continue;
            }

            StaticModifier[] modifiers = enhancements.get(damageCause);
            if (modifiers == null) {
                continue;
            }

            for (StaticModifier modifier : modifiers) {
                // Any calculation type other than ADDITIVE is counted as a fraction added to the
                // multiplier, so 0.2 means +20%.
                if (modifier.getCalculationType() == StaticModifier.CalculationType.ADDITIVE) {
                    flatAdd += modifier.getAmount();
                } else {
                    percentAdd += modifier.getAmount();
                }
            }
        }

        // Armor with nothing for this cause leaves the amount untouched.
        if (flatAdd == 0.0f && percentAdd == 0.0f) {
            return;
        }

        float base = damage.getAmount();
        // The flat bonus is added before the percentage multiplies: base 10, flat 2, percent 0.5
        // gives (10+2)*1.5 = 18. The clamp keeps the multiplier at zero or above, so percent -1.5
        // yields 0 rather than a negative amount.
        float scaled = (base + flatAdd) * Math.max(0.0f, 1.0f + percentAdd);
        damage.setAmount(scaled);
    }
}
