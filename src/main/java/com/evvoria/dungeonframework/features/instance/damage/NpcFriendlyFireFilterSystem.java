package com.evvoria.dungeonframework.features.instance.damage;

import com.evvoria.dungeonframework.features.instance.mob.MobScalingService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

/**
 * Cancels damage an NPC deals to another NPC in a dungeon world whose active mode resolves
 * DisableNpcFriendlyFire to true. Familiars and summoned mounts are not NPC attackers here, so
 * their hits on monsters stand.
 */
public final class NpcFriendlyFireFilterSystem extends DamageEventSystem {

    @Nonnull
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The target of the damage must itself be an NPC.
        return NPCEntity.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        if (damage.isCancelled()) return;
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return;
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (!attackerRef.isValid() || attackerRef.getStore() != store) return;
        if (store.getComponent(attackerRef, NPCEntity.getComponentType()) == null) return;
        if (MobScalingService.isCompanion(attackerRef, store)) return;

        InstanceModifiers modifiers = MobScalingService.resolveFor(store.getExternalData().getWorld());
        // Outside a dungeon, or without active modifiers, NPCs keep hurting each other.
        if (modifiers == null || !modifiers.resolveDisableNpcFriendlyFire()) return;
        damage.setCancelled(true);
    }
}
