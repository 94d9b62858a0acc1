/*
 * Stores, on a familiar entity, the owning player's UUID and the familiar config ID, and persists
 * both as strings through CODEC. Other systems read them back with the getters, for example to
 * find the owner and the familiar's asset on each tick. The component type must be registered once
 * through setComponentType before any code calls getComponentType.
 */
package com.evvoria.dungeonframework.features.familiars.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ECS Component that marks an NPC entity as a player's familiar.
 * Stores the owning player's UUID and the familiar config ID.
 */
public final class FamiliarComponent implements Component<EntityStore> {

    /**
     * The UUID is written with toString and read back with UUID.fromString, which throws on a
     * malformed string. A missing value leaves the field null, because both setter lambdas skip
     * null.
     */
    @Nonnull
    public static final BuilderCodec<FamiliarComponent> CODEC = BuilderCodec.builder(FamiliarComponent.class, FamiliarComponent::new)
        .append(
                new KeyedCodec<>("OwnerUuid", Codec.STRING, true),
                (c, v) -> { if (v != null) c.ownerUuid = UUID.fromString(v); },
                c -> c.ownerUuid != null ? c.ownerUuid.toString() : null
        ).add()
        .append(
                new KeyedCodec<>("FamiliarId", Codec.STRING, true),
                (c, v) -> { if (v != null) c.familiarId = v; },
                c -> c.familiarId
        ).add()
        .build();

    /**
     * Holds the registered type. setComponentType refuses a second value, and getComponentType
     * throws IllegalStateException until a value has been set.
     */
    private static ComponentType<EntityStore, FamiliarComponent> COMPONENT_TYPE;

    /** The player's UUID who owns this familiar */
    @Nullable
    private UUID ownerUuid;

    /** The familiar config ID */
    @Nullable
    private String familiarId;

    /** Required by codec system */
    public FamiliarComponent() {}

    /**
     * Used when a familiar is created for a known owner. The no-argument constructor leaves both
     * fields null until the codec fills them.
     */
    public FamiliarComponent(@Nonnull UUID ownerUuid, @Nonnull String familiarId) {
        this.ownerUuid = ownerUuid;
        this.familiarId = familiarId;
    }

    @Nullable
    public UUID getOwnerUuid() { return ownerUuid; }

    @Nullable
    public String getFamiliarId() { return familiarId; }

    @Nonnull
    public static ComponentType<EntityStore, FamiliarComponent> getComponentType() {
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("FamiliarComponent component type not set");
        }
        return COMPONENT_TYPE;
    }

    public static void setComponentType(@Nonnull ComponentType<EntityStore, FamiliarComponent> type) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("FamiliarComponent component type already set");
        }
        COMPONENT_TYPE = type;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        // Copies both fields. UUID and String are immutable, so nothing done to the original can
        // change the copy's values.
        FamiliarComponent copy = new FamiliarComponent();
        copy.ownerUuid = this.ownerUuid;
        copy.familiarId = this.familiarId;
        return copy;
    }
}
