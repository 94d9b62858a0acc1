/*
 * Runs for each damage event whose target has an entity stat map, and rewrites the amount in place
 * before the apply step. The path is: drop cancelled, non-positive and projectile hits; resolve
 * the damage cause asset; fetch the attacker's armor container through the command buffer; then
 * sum percentage modifiers over every slot. The dependency set places it after the filter group,
 * so a hit cancelled there is already marked and skipped here.
 */
package com.evvoria.dungeonframework.features.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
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

/**
 * Scales a direct (non-projectile) hit by its attacker's outgoing damage multiplier: the
 * percentage (non-ADDITIVE) damage enhancement values of the attacker's equipped armor for the
 * hit's damage cause, summed over the armor slots (0.1 = +10%). Projectile hits get their armor
 * bonus from {@link ProjectileBonusDamageSystem} instead, and flat (ADDITIVE) values are not
 * multipliers, so neither is applied here. Runs after the filter damage group and before damage is
 * applied.
 */
public final class OutgoingDamageMultiplierSystem extends DamageEventSystem {

    /**
     * Built once for each instance, so DamageModule.get() must already return the module when the
     * system is constructed.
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
        // The query selects the damage target, not the attacker, so any entity with a stat map can
        // have an incoming hit scaled.
        return EntityStatMap.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // A zero or negative amount is left alone.
        if (damage.isCancelled() || damage.getAmount() <= 0.0f) return;
        // A projectile source is tested apart from the entity-source test, so it is dropped even
        // when it also passes as an entity source.
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)
                || damage.getSource() instanceof Damage.ProjectileSource) return;
        DamageCause cause = DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
        // A cause whose id is Projectile is skipped too, which also covers projectile hits whose
        // source is not a ProjectileSource.
        if (cause == null || "Projectile".equals(cause.getId())) return;

        Ref<EntityStore> attacker = entitySource.getRef();
        // The attacker must still be valid and in this same store, since its armor is read through
        // this command buffer.
        if (!attacker.isValid() || attacker.getStore() != store) return;
        InventoryComponent.Armor armor = commandBuffer.getComponent(attacker, InventoryComponent.Armor.getComponentType());
        ItemContainer container = armor != null ? armor.getInventory() : null;
        if (container == null) return;

        float percent = 0.0f;
        // Example: a helmet with 0.1 and boots with 0.15 percentage modifiers for this cause give
        // percent 0.25, so a 20 damage hit becomes 20 × 1.25 = 25.
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack piece = container.getItemStack(slot);
            // Empty slots and items without armor data add nothing.
            ItemArmor itemArmor = piece == null || piece.isEmpty() ? null : piece.getItem().getArmor();
            Map<DamageCause, StaticModifier[]> enhancements = itemArmor != null ? itemArmor.getDamageEnhancementValues() : null;
            StaticModifier[] modifiers = enhancements != null ? enhancements.get(cause) : null;
            if (modifiers == null) continue;
            for (StaticModifier modifier : modifiers) {
                // Amounts are summed across all slots and modifiers, not multiplied together;
                // ADDITIVE entries are skipped.
                if (modifier.getCalculationType() != StaticModifier.CalculationType.ADDITIVE) percent += modifier.getAmount();
            }
        }
        // With no matching modifiers, or a zero sum, the hit stays as it is. A sum of -1.5 gives 1
        // - 1.5 = -0.5, which is clamped so the hit deals 0.
        if (percent == 0.0f) return;
        // The multiplier never goes below 0, so a hit is never turned into healing.
        damage.setAmount(damage.getAmount() * Math.max(0.0f, 1.0f + percent));
    }
}
