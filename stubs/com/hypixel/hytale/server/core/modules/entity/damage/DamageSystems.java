// Part of the stand-in for the game server API: the host damage systems and the host's way to deal damage.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

public final class DamageSystems {
    private DamageSystems() {
    }

    /** Host: deals {@code damage} to the entity: every damage system matching it handles it, in order. */
    public static void executeDamage(Ref<EntityStore> ref, Store<EntityStore> store, Damage damage) {
        DamageModule.get();
        store.invoke(ref, damage);
    }

    /** Cancels damage that cannot hurt its target: to an invulnerable or dead entity, or player on player where the world has PvP off. */
    public static final class FilterUnhurtable extends DamageEventSystem {
        private final SystemGroup<EntityStore> group;

        FilterUnhurtable(SystemGroup<EntityStore> group) {
            this.group = group;
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }

        @Override
        public SystemGroup<EntityStore> getGroup() {
            return group;
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, Damage damage) {
            Ref<EntityStore> target = chunk.getReferenceTo(index);
            if (store.getComponent(target, Invulnerable.getComponentType()) != null
                    || store.getComponent(target, DeathComponent.getComponentType()) != null) {
                damage.setCancelled(true);
                return;
            }
            if (damage.getSource() instanceof Damage.EntitySource source
                    && store.getComponent(target, PlayerRef.getComponentType()) != null
                    && store.getComponent(source.getRef(), PlayerRef.getComponentType()) != null
                    && !source.getRef().equals(target)
                    && !store.getExternalData().getWorld().getWorldConfig().isPvpEnabled()) {
                damage.setCancelled(true);
            }
        }
    }

    /** Takes the damage from the target's health; at zero health the target gets a DeathComponent. */
    public static final class ApplyDamage extends DamageEventSystem {
        private final Set<Dependency<EntityStore>> dependencies;

        ApplyDamage(SystemGroup<EntityStore> filterGroup, SystemGroup<EntityStore> inspectGroup) {
            this.dependencies = Set.of(
                    new SystemGroupDependency<>(Order.AFTER, filterGroup),
                    new SystemGroupDependency<>(Order.BEFORE, inspectGroup));
        }

        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return dependencies;
        }

        @Override
        public Query<EntityStore> getQuery() {
            return EntityStatMap.getComponentType();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, Damage damage) {
            if (damage.isCancelled()) return;
            Ref<EntityStore> target = chunk.getReferenceTo(index);
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            EntityStatValue health = stats.get(DefaultEntityStatTypes.getHealth());
            if (health == null) return;
            stats.addStatValue(health.getIndex(), -damage.getAmount());
            if (health.get() <= health.getMin() && store.getComponent(target, DeathComponent.getComponentType()) == null) {
                commandBuffer.addComponent(target, DeathComponent.getComponentType(), new DeathComponent(damage));
            }
        }
    }
}
