/*
 * Once per interval, compares each player's equipped armor with every registered set bonus asset
 * and keeps at most one bonus effect applied. For each entity with a player, armor and effect
 * controller, tick gathers the equipped item ids. It then finds the first bonus that matches under
 * the current world time and compares its id with the one stored in PlayerActiveSetBonus. Only
 * when the ids differ does it remove the old bonus's effect, add the new one and store the new id.
 * An unchanged match therefore makes no effect calls.
 */
package com.evvoria.dungeonframework.features.setbonus;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reconciles each player's equipped armor with the registered set bonus assets.
 * Players that now match a bonus get its effect; players that no longer match
 * have the previously-tracked bonus effect removed.
 */
public final class SetBonusApplySystem extends DelayedEntitySystem<EntityStore> {
    /**
     * Delay passed to DelayedEntitySystem between runs of tick.
     */
    private static final float TICK_INTERVAL = 1.0f;

    @Nonnull private final ComponentType<EntityStore, Player> playerComponentType;
    @Nonnull private final ComponentType<EntityStore, InventoryComponent.Armor> armorComponentType;
    @Nonnull private final ComponentType<EntityStore, EffectControllerComponent> effectControllerType;
    @Nonnull private final ComponentType<EntityStore, PlayerActiveSetBonus> activeBonusType;
    @Nonnull private final Query<EntityStore> query;

    public SetBonusApplySystem() {
        super(TICK_INTERVAL);
        this.playerComponentType = Player.getComponentType();
        this.armorComponentType = InventoryComponent.Armor.getComponentType();
        this.effectControllerType = EffectControllerComponent.getComponentType();
        this.activeBonusType = PlayerActiveSetBonus.getComponentType();
        // PlayerActiveSetBonus is left out of the query because tick creates it on demand through
        // the command buffer.
        this.query = Query.and(
                playerComponentType,
                armorComponentType,
                effectControllerType
        );
    }

    @Override
    public @Nonnull Query<EntityStore> getQuery() {
        return query;
    }

    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        InventoryComponent.Armor armor = chunk.getComponent(index, armorComponentType);
        EffectControllerComponent effects = chunk.getComponent(index, effectControllerType);
        if (armor == null || effects == null) {
            return;
        }

        Set<String> equipped = collectEquippedItemIds(armor);
        WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
        DungeonFrameworkSetBonusAsset matched = findFirstMatching(equipped, time);

        // Creates the tracking component on a player's first visit; its id starts as null.
        PlayerActiveSetBonus active = commandBuffer.ensureAndGetComponent(ref, activeBonusType);
        String previousId = active.getActiveBonusId();
        String matchedId = matched != null ? matched.getId() : null;
        // Equal ids, including both being null, mean the applied effect already fits the current
        // match, so nothing is touched.
        if (Objects.equals(previousId, matchedId)) {
            return;
        }

        if (previousId != null) {
            // The previous id may no longer resolve to an asset. Its effect then can't be found
            // and is left alone.
            DungeonFrameworkSetBonusAsset previous =
                    DungeonFrameworkSetBonusAsset.getAssetMap().getAsset(previousId);
            if (previous != null && previous.getEffectId() != null) {
                int idx = EntityEffect.getAssetMap().getIndex(previous.getEffectId());
                // Integer.MIN_VALUE is treated as the index of an unknown effect. Removal also
                // requires the effect to be active right now.
                if (idx != Integer.MIN_VALUE && effects.getActiveEffects().get(idx) != null) {
                    effects.removeEffect(ref, idx, commandBuffer);
                }
            }
        }

        if (matched != null) {
            EntityEffect effect = matched.getEffectId() != null
                    ? EntityEffect.getAssetMap().getAsset(matched.getEffectId())
                    : null;
            if (effect != null) {
                // The index is looked up again from the effect's own id, the same way removal
                // finds it.
                effects.addEffect(ref, EntityEffect.getAssetMap().getIndex(effect.getId()), effect, commandBuffer);
            }
        }

        // Stored even when the matched bonus grants no effect, so the next tick sees no change and
        // does nothing.
        active.setActiveBonusId(matchedId);
    }

    private static @Nonnull Set<String> collectEquippedItemIds(@Nonnull InventoryComponent.Armor armorComponent) {
        // A missing inventory gives an empty set, which matches no bonus.
        ItemContainer container = armorComponent.getInventory();
        Set<String> ids = new HashSet<>();
        if (container == null) {
            return ids;
        }

        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity; slot++) {
            ItemStack stack = container.getItemStack(slot);
            if (stack == null) {
                continue;
            }
            // Collected as a set, so the same item in two slots counts once.
            ids.add(stack.getItemId());
        }

        return ids;
    }

    private static @Nullable DungeonFrameworkSetBonusAsset findFirstMatching(
            @Nonnull Set<String> equipped,
            @Nullable WorldTimeResource time) {
        // The first bonus in the asset map's iteration order wins. Overlapping bonuses are never
        // combined.
        for (DungeonFrameworkSetBonusAsset bonus : DungeonFrameworkSetBonusAsset.getAssetMap().getAssetMap().values()) {
            if (matches(bonus, equipped, time)) {
                return bonus;
            }
        }
        return null;
    }

    private static boolean matches(
            @Nonnull DungeonFrameworkSetBonusAsset bonus,
            @Nonnull Set<String> equipped,
            @Nullable WorldTimeResource time) {
        String[][] groups = bonus.getRequiredItems();
        if (groups.length == 0) {
            return false;
        }

        // Example: groups [[helmA, helmB], [chestA]] match when helmB and chestA are worn, but not
        // when only helmA is worn. An empty group can never be satisfied.
        for (String[] group : groups) {
            if (group.length == 0) {
                return false;
            }
            boolean any = false;
            for (String itemId : group) {
                if (equipped.contains(itemId)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }

        if (bonus.isRequireNight()) {
            // Without a time resource night can't be checked, so a night-only bonus fails.
            if (time == null) {
                return false;
            }
            // Night window: from 0.8 of the day, wrapping past midnight, to 0.2.
            final double halfDay = 0.3f;
            if (!time.isDayTimeWithinRange(0.5f + halfDay, 0.5f - halfDay)) {
                return false;
            }
        }

        int[] moonPhases = bonus.getMoonPhases();
        // An empty list allows every phase. Otherwise the current moon phase must equal one of the
        // listed values, and a missing time resource fails the match.
        if (moonPhases.length > 0) {
            if (time == null) {
                return false;
            }
            int current = time.getMoonPhase();
            boolean found = false;
            for (int phase : moonPhases) {
                if (phase == current) { found = true; break; }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

}
