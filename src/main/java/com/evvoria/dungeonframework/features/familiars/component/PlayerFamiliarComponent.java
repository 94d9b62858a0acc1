/*
 * Records on a player which familiar config ID they have active, together with a reference to the
 * spawned familiar entity. Only the ID goes through CODEC, so after loading the reference is null
 * until something spawns the familiar again, as FamiliarDeathSystem does on respawn. The ID and
 * the reference change independently: death clears the reference but keeps the ID, so the familiar
 * can come back.
 */
package com.evvoria.dungeonframework.features.familiars.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ECS Component attached to players who currently have a familiar.
 * Tracks the active familiar config ID and a reference to the familiar entity.
 */
public final class PlayerFamiliarComponent implements Component<EntityStore> {

    /**
     * Only ActiveFamiliarId is encoded. A null value is skipped on read, so the field stays null.
     */
    @Nonnull
    public static final BuilderCodec<PlayerFamiliarComponent> CODEC = BuilderCodec.builder(PlayerFamiliarComponent.class, PlayerFamiliarComponent::new)
        .append(
                new KeyedCodec<>("ActiveFamiliarId", Codec.STRING, true),
                (c, v) -> { if (v != null) c.activeFamiliarId = v; },
                c -> c.activeFamiliarId
        ).add()
        .build();

    /**
     * Set once at registration. A second set throws, and a get before any set throws, so
     * FamiliarDeathSystem cannot be constructed until this type is registered.
     */
    private static ComponentType<EntityStore, PlayerFamiliarComponent> COMPONENT_TYPE;

    /** The familiar config ID currently active on this player */
    @Nullable
    private String activeFamiliarId;

    /** Transient reference to the active familiar entity (not serialized) */
    @Nullable
    private Ref<EntityStore> familiarRef;

    @Nullable
    public String getActiveFamiliarId() { return activeFamiliarId; }

    public void setActiveFamiliarId(@Nullable String activeFamiliarId) {
        this.activeFamiliarId = activeFamiliarId;
    }

    @Nullable
    public Ref<EntityStore> getFamiliarRef() { return familiarRef; }

    /**
     * Written by FamiliarDeathSystem: cleared at death and filled with the new entity after a
     * respawn spawn succeeds.
     */
    public void setFamiliarRef(@Nullable Ref<EntityStore> familiarRef) {
        this.familiarRef = familiarRef;
    }

    @Nonnull
    public static ComponentType<EntityStore, PlayerFamiliarComponent> getComponentType() {
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("PlayerFamiliarComponent component type not set");
        }
        return COMPONENT_TYPE;
    }

    public static void setComponentType(@Nonnull ComponentType<EntityStore, PlayerFamiliarComponent> type) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("PlayerFamiliarComponent component type already set");
        }
        COMPONENT_TYPE = type;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        PlayerFamiliarComponent copy = new PlayerFamiliarComponent();
        copy.activeFamiliarId = this.activeFamiliarId;
        // The copy points at the same Ref object as the original, not at a separate entity.
        copy.familiarRef = this.familiarRef;
        return copy;
    }
}
