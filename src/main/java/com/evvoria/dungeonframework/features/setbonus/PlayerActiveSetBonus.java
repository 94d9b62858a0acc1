/*
 * Per-player component holding the id of the set bonus whose effect is currently applied, or null
 * when none is. SetBonusApplySystem compares this id with the bonus that matches now, removes the
 * old effect, and stores the new id. The component type is registered once through
 * setComponentType. It must be set before getComponentType is called, including from the apply
 * system's constructor.
 */
package com.evvoria.dungeonframework.features.setbonus;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Remembers which set bonus a player currently has applied so the system can
 * swap the applied effect when armor or conditions change. When adding a
 * persisted field, update CODEC and clone() together.
 */
public final class PlayerActiveSetBonus implements Component<EntityStore> {
    public static final BuilderCodec<PlayerActiveSetBonus> CODEC =
            BuilderCodec.builder(PlayerActiveSetBonus.class, PlayerActiveSetBonus::new)
                    .append(new KeyedCodec<>("ActiveBonusId", Codec.STRING, true),
                            (component, value) -> component.activeBonusId = value,
                            component -> component.activeBonusId)
                    .add()
                    .build();

    private static ComponentType<EntityStore, PlayerActiveSetBonus> COMPONENT_TYPE;

    private @Nullable String activeBonusId;

    public @Nullable String getActiveBonusId() { return activeBonusId; }

    public void setActiveBonusId(@Nullable String id) { this.activeBonusId = id; }

    public static ComponentType<EntityStore, PlayerActiveSetBonus> getComponentType() {
        // Throws instead of returning null, so a missing registration shows up where the type is
        // first used.
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("PlayerActiveSetBonus component type not set");
        }
        return COMPONENT_TYPE;
    }

    public static void setComponentType(ComponentType<EntityStore, PlayerActiveSetBonus> type) {
        // A second registration throws and keeps the first type in place.
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("PlayerActiveSetBonus component type already set");
        }
        COMPONENT_TYPE = type;
    }

    @Override
    public @Nonnull Component<EntityStore> clone() {
        // Strings are immutable, so copying the reference gives a fully independent component.
        PlayerActiveSetBonus copy = new PlayerActiveSetBonus();
        copy.activeBonusId = this.activeBonusId;
        return copy;
    }
}
