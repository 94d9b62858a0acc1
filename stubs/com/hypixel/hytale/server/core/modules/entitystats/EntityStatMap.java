// Part of the stand-in for the game server API: an entity's stats (health, ...) by stat index; players start with full health.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

public class EntityStatMap implements Component<EntityStore> {
    /** The max health a player starts with. */
    private static final float PLAYER_MAX_HEALTH = 100f;
    private static final ComponentType<EntityStore, EntityStatMap> TYPE =
            EntityStore.REGISTRY.registerComponent(EntityStatMap.class, "EntityStats", null, EntityStatMap::new);

    static {
        Universe.get().addPlayerSetup(holder -> {
            EntityStatMap stats = new EntityStatMap();
            stats.addStat(DefaultEntityStatTypes.getHealth(), 0f, PLAYER_MAX_HEALTH);
            holder.addComponent(TYPE, stats);
        });
    }

    private final Map<Integer, EntityStatValue> values = new HashMap<>();

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() { return TYPE; }

    /** Host: gives the entity a stat with the base bounds {@code min..max}, at its max. */
    public EntityStatValue addStat(int index, float min, float max) {
        EntityStatValue value = new EntityStatValue(index, min, max, max);
        values.put(index, value);
        return value;
    }

    public EntityStatValue get(int index) {
        return values.get(index);
    }

    /** Adds the modifier under {@code key}, replacing the one that key had; the value is kept within the new bounds. */
    public void putModifier(int index, String key, Modifier modifier) {
        EntityStatValue value = values.get(index);
        if (value != null) value.putModifier(key, modifier);
    }

    public void removeModifier(int index, String key) {
        EntityStatValue value = values.get(index);
        if (value != null) value.removeModifier(key);
    }

    /** Sets the value, kept within the stat's bounds. */
    public void setStatValue(int index, float newValue) {
        EntityStatValue value = values.get(index);
        if (value != null) value.set(newValue);
    }

    public void addStatValue(int index, float amount) {
        EntityStatValue value = values.get(index);
        if (value != null) value.set(value.get() + amount);
    }

    @Override
    public EntityStatMap clone() {
        EntityStatMap copy = new EntityStatMap();
        values.forEach((index, value) -> copy.values.put(index, value.copy()));
        return copy;
    }
}
