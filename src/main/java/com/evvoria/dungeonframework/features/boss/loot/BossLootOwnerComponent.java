/*
 * Holds one owner UUID on an entity, with its ComponentType kept in a static slot that
 * registration fills once; both loot systems read owners through that type.
 */
package com.evvoria.dungeonframework.features.boss.loot;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Marks a dropped item entity as bound to a single player.
 * {@link BossLootVisibilityFilterSystem} hides the entity from any other
 * player; {@link BossLootPickupSystem} gives it only to the owner.
 */
public final class BossLootOwnerComponent implements Component<EntityStore> {
    private static ComponentType<EntityStore, BossLootOwnerComponent> COMPONENT_TYPE;

    /**
     * Set-once: a second call throws, so the type registered first stays in force for every later
     * lookup.
     */
    public static void setComponentType(@Nonnull ComponentType<EntityStore, BossLootOwnerComponent> type) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("BossLootOwnerComponent component type already set");
        }
        COMPONENT_TYPE = type;
    }

    @Nonnull
    public static ComponentType<EntityStore, BossLootOwnerComponent> getComponentType() {
        // Reading before setComponentType has run throws, so a system whose query is built in a
        // field initializer must be created after registration.
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("BossLootOwnerComponent component type not set");
        }
        return COMPONENT_TYPE;
    }

    private UUID ownerUuid;

    /**
     * Leaves ownerUuid null: the pickup system then skips the entity and the visibility filter
     * leaves it visible to all.
     */
    public BossLootOwnerComponent() {
    }

    public BossLootOwnerComponent(@Nonnull UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    public BossLootOwnerComponent(@Nonnull BossLootOwnerComponent other) {
        this.ownerUuid = other.ownerUuid;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        return new BossLootOwnerComponent(this);
    }
}
