package com.evvoria.dungeonframework.features.objectives;

import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.utils.EntityUtils;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * When a player dies in a dungeon world, marks them in {@link ForcedLeaveTracker}, so the
 * LeaveInstance task of their contract cancels the objective instead of completing it.
 */
public final class DiedInDungeonSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Player.getComponentType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (InstanceUtil.getDungeonId(store.getExternalData().getWorld()) == null) return;
        UUID uuid = EntityUtils.getUuid(ref);
        if (uuid == null) return;
        ForcedLeaveTracker.mark(uuid);
    }
}
