// Part of the stand-in for the game server API: one stat of an entity: its value between bounds that modifiers change.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityStatValue {
    private final int index;
    private final float baseMin;
    private final float baseMax;
    private final Map<String, Modifier> modifiers = new LinkedHashMap<>();
    private float value;

    EntityStatValue(int index, float baseMin, float baseMax, float value) {
        this.index = index;
        this.baseMin = baseMin;
        this.baseMax = baseMax;
        this.value = value;
    }

    public int getIndex() { return index; }
    public float get() { return value; }
    public float getMin() { return bound(Modifier.ModifierTarget.MIN, baseMin); }
    public float getMax() { return bound(Modifier.ModifierTarget.MAX, baseMax); }

    private float bound(Modifier.ModifierTarget target, float base) {
        float bound = base;
        for (Modifier modifier : modifiers.values()) {
            if (modifier.getTarget() == target) bound = modifier.apply(bound);
        }
        return bound;
    }

    void set(float newValue) {
        value = Math.max(getMin(), Math.min(getMax(), newValue));
    }

    void putModifier(String key, Modifier modifier) {
        modifiers.put(key, modifier);
        set(value);
    }

    void removeModifier(String key) {
        if (modifiers.remove(key) != null) set(value);
    }

    EntityStatValue copy() {
        EntityStatValue copy = new EntityStatValue(index, baseMin, baseMax, value);
        copy.modifiers.putAll(modifiers);
        return copy;
    }
}
