/*
 * Holds up to four optional death settings that an instance mode may override, and converts them
 * to and from JSON through CODEC. A DeathOverrides can come from the no-arg constructor with every
 * field unset, from vanillaDefaults with fixed base values, from fromDeathConfig by capturing a
 * live DeathConfig, or from copy. A null field means that setting is not overridden.
 */
package com.evvoria.dungeonframework.features.instance.modifiers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.RespawnController;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Death-related settings an instance mode can override.
 *
 * <p>Each field is nullable; {@code null} means the field is not set.
 * {@link #respawnController} holds the codec id of a respawn controller rather
 * than the controller itself.</p>
 */
public final class DeathOverrides {

    /**
     * Each setter lambda ignores a null value, so a missing or null key leaves the field as the
     * constructor made it, which is null. The getter lambdas hand back the raw nullable field for
     * encoding.
     */
    public static final BuilderCodec<DeathOverrides> CODEC = BuilderCodec.builder(DeathOverrides.class, DeathOverrides::new)
        .append(new KeyedCodec<>("RespawnController", Codec.STRING, true),
            (o, v, info) -> { if (v != null) o.respawnController = v; }, (o, info) -> o.respawnController).add()
        .append(new KeyedCodec<>("ItemsLossMode", Codec.STRING, true),
            (o, v, info) -> { if (v != null) o.itemsLossMode = v; }, (o, info) -> o.itemsLossMode).add()
        .append(new KeyedCodec<>("ItemsAmountLossPercentage", Codec.DOUBLE, true),
            (o, v, info) -> { if (v != null) o.itemsAmountLossPercentage = v; }, (o, info) -> o.itemsAmountLossPercentage).add()
        .append(new KeyedCodec<>("ItemsDurabilityLossPercentage", Codec.DOUBLE, true),
            (o, v, info) -> { if (v != null) o.itemsDurabilityLossPercentage = v; }, (o, info) -> o.itemsDurabilityLossPercentage).add()
        .build();

    /**
     * Values used by {@link #vanillaDefaults} and as fallbacks in {@link #fromDeathConfig}.
     */
    private static final String BASE_GAME_RESPAWN_CONTROLLER = "HomeOrSpawnPoint";
    /**
     * Stored as a name string to match the enum name() that fromDeathConfig writes, so both
     * sources produce the same STRING form.
     */
    private static final String BASE_GAME_ITEMS_LOSS_MODE = "NONE";
    private static final double BASE_GAME_ITEMS_AMOUNT_LOSS_PERCENTAGE = 10.0;
    private static final double BASE_GAME_ITEMS_DURABILITY_LOSS_PERCENTAGE = 10.0;

    /**
     * Holds the codec id of the controller's class, not the controller instance.
     */
    @Nullable private String respawnController;
    @Nullable private String itemsLossMode;
    /**
     * Boxed Double so that null can mean unset, separate from an explicit 0.0.
     */
    @Nullable private Double itemsAmountLossPercentage;
    @Nullable private Double itemsDurabilityLossPercentage;

    public DeathOverrides() {}

    @Nonnull
    public static DeathOverrides vanillaDefaults() {
        DeathOverrides d = new DeathOverrides();
        d.respawnController = BASE_GAME_RESPAWN_CONTROLLER;
        d.itemsLossMode = BASE_GAME_ITEMS_LOSS_MODE;
        d.itemsAmountLossPercentage = BASE_GAME_ITEMS_AMOUNT_LOSS_PERCENTAGE;
        d.itemsDurabilityLossPercentage = BASE_GAME_ITEMS_DURABILITY_LOSS_PERCENTAGE;
        return d;
    }

    /** Captures the fields of a DeathConfig into a DeathOverrides. */
    @Nonnull
    public static DeathOverrides fromDeathConfig(@Nonnull DeathConfig source) {
        DeathOverrides d = new DeathOverrides();
        // Looks up the id registered for the controller's runtime class. If that class has no
        // registered id, the field falls back to the base-game controller name.
        String controllerId = RespawnController.CODEC.getIdFor(source.getRespawnController().getClass());
        d.respawnController = controllerId != null ? controllerId : BASE_GAME_RESPAWN_CONTROLLER;
        // A null loss mode becomes the base-game name. Otherwise the enum constant name is stored,
        // which keeps it in the same string form the codec reads and writes.
        d.itemsLossMode = source.getItemsLossMode() != null
            ? source.getItemsLossMode().name() : BASE_GAME_ITEMS_LOSS_MODE;
        // Both percentages are copied exactly as DeathConfig returns them, with no base-game
        // fallback, unlike the two string fields above.
        d.itemsAmountLossPercentage = source.getItemsAmountLossPercentage();
        d.itemsDurabilityLossPercentage = source.getItemsDurabilityLossPercentage();
        return d;
    }

    // ===== Getters (nullable) =====
    @Nullable public String getRespawnController() { return respawnController; }
    @Nullable public String getItemsLossMode() { return itemsLossMode; }
    @Nullable public Double getItemsAmountLossPercentage() { return itemsAmountLossPercentage; }
    @Nullable public Double getItemsDurabilityLossPercentage() { return itemsDurabilityLossPercentage; }

    // ===== Setters =====
    public void setRespawnController(@Nullable String respawnController) { this.respawnController = respawnController; }
    public void setItemsLossMode(@Nullable String itemsLossMode) { this.itemsLossMode = itemsLossMode; }
    public void setItemsAmountLossPercentage(@Nullable Double v) { this.itemsAmountLossPercentage = v; }
    public void setItemsDurabilityLossPercentage(@Nullable Double v) { this.itemsDurabilityLossPercentage = v; }

    /**
     * Copies field by field. String and Double are immutable, so the copy and the original can be
     * changed through their setters without affecting each other.
     */
    public DeathOverrides copy() {
        DeathOverrides c = new DeathOverrides();
        c.respawnController = this.respawnController;
        c.itemsLossMode = this.itemsLossMode;
        c.itemsAmountLossPercentage = this.itemsAmountLossPercentage;
        c.itemsDurabilityLossPercentage = this.itemsDurabilityLossPercentage;
        return c;
    }
}
