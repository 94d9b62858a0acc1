// Part of the stand-in for the game server API: marks a dead entity and keeps the damage that killed it.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DeathComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeathComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DeathComponent.class, "Death", null, null);
    private final Damage deathInfo;
    float timeDead;

    public DeathComponent(Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() { return TYPE; }

    /** The damage that killed the entity (its source says who or what). */
    public Damage getDeathInfo() { return deathInfo; }

    @Override
    public DeathComponent clone() {
        DeathComponent copy = new DeathComponent(deathInfo);
        copy.timeDead = timeDead;
        return copy;
    }
}
