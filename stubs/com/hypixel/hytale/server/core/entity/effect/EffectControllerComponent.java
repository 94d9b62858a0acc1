// Part of the stand-in for the game server API: the effects an entity has, by effect index; players start with none.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EffectControllerComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(EffectControllerComponent.class, "EffectController", null, EffectControllerComponent::new);

    static {
        Universe.get().addPlayerSetup(holder -> holder.addComponent(TYPE, new EffectControllerComponent()));
    }

    private final Map<Integer, EntityEffect> activeEffects = new LinkedHashMap<>();

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() { return TYPE; }

    /** The active effects by effect index. */
    public Map<Integer, EntityEffect> getActiveEffects() { return Collections.unmodifiableMap(activeEffects); }

    public boolean hasEffect(int effectIndex) { return activeEffects.containsKey(effectIndex); }

    /** Adds the effect; false when it is unknown to the effect asset map. */
    public boolean addEffect(Ref<EntityStore> ref, EntityEffect effect, CommandBuffer<EntityStore> commandBuffer) {
        return addEffect(ref, EntityEffect.getAssetMap().getIndex(effect.getId()), effect, commandBuffer);
    }

    public boolean addEffect(Ref<EntityStore> ref, int effectIndex, EntityEffect effect, CommandBuffer<EntityStore> commandBuffer) {
        if (effectIndex < 0) return false;
        activeEffects.put(effectIndex, effect);
        return true;
    }

    /** Removes the effect; false when the entity did not have it. */
    public boolean removeEffect(Ref<EntityStore> ref, int effectIndex, RemovalBehavior behavior, CommandBuffer<EntityStore> commandBuffer) {
        return activeEffects.remove(effectIndex) != null;
    }

    public boolean removeEffect(Ref<EntityStore> ref, int effectIndex, CommandBuffer<EntityStore> commandBuffer) {
        return removeEffect(ref, effectIndex, RemovalBehavior.COMPLETE, commandBuffer);
    }

    @Override
    public EffectControllerComponent clone() {
        EffectControllerComponent copy = new EffectControllerComponent();
        copy.activeEffects.putAll(activeEffects);
        return copy;
    }
}
