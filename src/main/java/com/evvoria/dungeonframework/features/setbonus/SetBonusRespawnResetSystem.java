/*
 * Acts only when a DeathComponent is removed from an entity that also holds Player and
 * PlayerActiveSetBonus. It then clears the bonus id recorded on that same entity. Adding or
 * replacing the death component does nothing, so the record stays unchanged while the player is
 * dead and is cleared only at the moment of respawn.
 */
package com.evvoria.dungeonframework.features.setbonus;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * When a player respawns (DeathComponent removed), forgets the set bonus recorded as applied.
 * Death takes the player's effects, and SetBonusApplySystem returns early while the recorded id
 * is unchanged, so without this reset the bonus effect would not come back.
 */
public final class SetBonusRespawnResetSystem extends RefChangeSystem<EntityStore, DeathComponent> {

    @Nonnull
    @Override
    public ComponentType<EntityStore, DeathComponent> componentType() {
        // The watched type: its add, set and remove on matching entities drive the three callbacks
        // below.
        return DeathComponent.getComponentType();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // DeathComponent is required by the query as well as watched. Players without a
        // PlayerActiveSetBonus component never reach the callbacks.
        return Query.and(Player.getComponentType(), PlayerActiveSetBonus.getComponentType(),
                DeathComponent.getComponentType());
    }

    /**
     * Dying alone changes nothing here. Clearing earlier would leave nothing to clear once the
     * player comes back.
     */
    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    @Override
    public void onComponentSet(@Nonnull Ref<EntityStore> ref, DeathComponent oldComponent,
                               @Nonnull DeathComponent newComponent, @Nonnull Store<EntityStore> store,
                               @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    }

    @Override
    public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // The lookup can still return null, which is why there is a check. Only the id is set to
        // null; the component itself stays on the entity.
        PlayerActiveSetBonus active = store.getComponent(ref, PlayerActiveSetBonus.getComponentType());
        if (active != null) {
            active.setActiveBonusId(null);
        }
    }
}
