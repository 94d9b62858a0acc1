/*
 * Tags boss NPCs as they enter the entity store. The query matches every entity, and onEntityAdded
 * filters these down to NPCs whose type id has a boss asset defining a boss bar. It then attaches
 * a BossComponent that carries that type id.
 */
package com.evvoria.dungeonframework.events;

import com.evvoria.dungeonframework.features.boss.BossComponent;
import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public final class NPCRegistrationSystem extends RefSystem<EntityStore> {

    private final ComponentType<EntityStore, BossComponent> bossType = BossComponent.getComponentType();

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref,
                              @Nonnull AddReason addReason,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        var npcType = NPCEntity.getComponentType();
        // If the NPC component type is null, no entity can be matched as an NPC, so every addition
        // is ignored.
        if (npcType == null) return;

        NPCEntity npcEntity = store.getComponent(ref, npcType);
        if (npcEntity == null) return;

        String npcTypeId = npcEntity.getNPCTypeId();
        if (npcTypeId == null) return;

        DungeonFrameworkBossAsset asset = DungeonFrameworkBossAsset
                .getAssetMap()
                .getAsset(npcTypeId);
        // NPCs without a boss asset, or whose asset has no boss bar, get no BossComponent.
        if (asset == null || asset.getBossBar() == null) return;
        // An entity that already carries a BossComponent is left as it is, so the component is
        // never put twice.
        if (store.getComponent(ref, bossType) != null) return;

        // The component is queued on the command buffer instead of being written to the store
        // during the callback.
        commandBuffer.putComponent(ref, bossType, new BossComponent(npcTypeId));
    }

    @Override
    public void onEntityRemove(@NonNullDecl Ref<EntityStore> ref,
                               @NonNullDecl RemoveReason removeReason,
                               @NonNullDecl Store<EntityStore> store,
                               @NonNullDecl CommandBuffer<EntityStore> commandBuffer) {
    }
}
