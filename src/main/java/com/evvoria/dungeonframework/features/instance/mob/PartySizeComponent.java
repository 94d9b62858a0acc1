/*
 * Holds a single player count for an NPC, saved under the key "Players" and defaulting to 1. The
 * component type must be registered once through setComponentType before getComponentType is
 * called, which throws until then. MobHealthScalingSystem reads the count and stores a grown value
 * back, so scaling stays latched to the largest party the NPC has seen.
 */
package com.evvoria.dungeonframework.features.instance.mob;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The party size an NPC's health scaling is latched to. It is set when party
 * scaling first applies to the NPC and afterwards only ever grown.
 */
public final class PartySizeComponent implements Component<EntityStore> {
    /**
     * A missing "Players" value decodes as 1, matching the field default.
     */
    public static final BuilderCodec<PartySizeComponent> CODEC = BuilderCodec.builder(
            PartySizeComponent.class, PartySizeComponent::new)
        .append(new KeyedCodec<>("Players", Codec.INTEGER),
            (entity, value, info) -> entity.players = value != null ? value : 1,
            (c, info) -> c.players).add()
        .build();

    private static ComponentType<EntityStore, PartySizeComponent> COMPONENT_TYPE;

    private int players = 1;

    /**
     * A second registration throws instead of replacing the type.
     */
    public static void setComponentType(@Nonnull ComponentType<EntityStore, PartySizeComponent> type) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("PartySizeComponent component type already set");
        }
        COMPONENT_TYPE = type;
    }

    @Nonnull
    public static ComponentType<EntityStore, PartySizeComponent> getComponentType() {
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("PartySizeComponent component type not set");
        }
        return COMPONENT_TYPE;
    }

    public PartySizeComponent() {
    }

    /**
     * The value is not checked here; MobHealthScalingSystem passes at least 1.
     */
    public PartySizeComponent(int players) {
        this.players = players;
    }

    public PartySizeComponent(@Nonnull PartySizeComponent other) {
        this.players = other.players;
    }

    public int getPlayers() {
        return players;
    }

    public void setPlayers(int players) {
        this.players = players;
    }

    /**
     * Returns a separate component carrying the same count, so changing the copy leaves this one
     * unchanged.
     */
    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        return new PartySizeComponent(this);
    }
}
