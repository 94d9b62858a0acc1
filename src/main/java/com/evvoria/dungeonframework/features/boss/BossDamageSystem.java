/*
 * Records which players damaged a boss so they can be rewarded later. For each damage event on an
 * entity carrying a BossComponent, the source entity is resolved to a player UUID and added to the
 * boss's attacker set, which BossDeathSystem reads when the boss dies.
 */
package com.evvoria.dungeonframework.features.boss;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BossDamageSystem extends DamageEventSystem {

    private final ComponentType<EntityStore, BossComponent> bossType = BossComponent.getComponentType();

    @Override
    public Query<EntityStore> getQuery() {
        // Only damage to entities with a BossComponent reaches handle.
        return Query.and(bossType);
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> chunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // Cancelled hits and zero or negative amounts don't count as taking part in the fight.
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        BossComponent boss = chunk.getComponent(index, bossType);
        if (boss == null) return;

        UUID attacker = getAttackerUuid(damage, store);
        if (attacker != null) boss.addAttacker(attacker);
    }

    @Nullable
    private static UUID getAttackerUuid(@Nonnull Damage damage, @Nonnull Store<EntityStore> store) {
        Damage.Source src = damage.getSource();
        // Environmental or other non-entity sources yield no attacker.
        if (!(src instanceof Damage.EntitySource entitySrc)) return null;
        Ref<EntityStore> ref = entitySrc.getRef();
        if (!ref.isValid()) return null;
        // Only entities with a PlayerRef component are credited; mobs and other non-player
        // attackers return null.
        var playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null ? null : playerRef.getUuid();
    }
}
