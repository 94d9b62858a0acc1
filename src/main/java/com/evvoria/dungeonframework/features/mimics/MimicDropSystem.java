package com.evvoria.dungeonframework.features.mimics;

import com.evvoria.dungeonframework.utils.LootUtils;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * When a mimic dies, rolls its drop lists and drops the items where it died.
 */
public final class MimicDropSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(MimicComponent.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        MimicComponent mimic = store.getComponent(ref, MimicComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (mimic == null || transform == null) return;

        // Every death rolls the lists again; an empty roll drops nothing.
        List<ItemStack> rolled = LootUtils.rollDropLists(mimic.getDroplists());
        if (rolled.isEmpty()) return;

        // Copied so the drops do not follow the mimic's live position vector.
        Vector3d dropPos = new Vector3d(transform.getPosition());
        Holder<EntityStore>[] drops = ItemComponent.generateItemDrops(store, rolled, dropPos, new Rotation3f());
        // Queued through the command buffer, as BossDeathSystem does with boss loot.
        commandBuffer.addEntities(drops, AddReason.SPAWN);
    }
}
