package com.evvoria.dungeonframework.features.instance.modifiers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A difficulty mode definition: the UI bits (display name key, color and boss
 * bar style) plus the {@link InstanceModifiers} bundle it applies.
 */
public final class ModeDefinition {

    /**
     * Each setter ignores null, so an absent key keeps the field defaults below. A missing
     * DisplayNameKey stays null.
     */
    public static final BuilderCodec<ModeDefinition> CODEC = BuilderCodec.builder(
                    ModeDefinition.class, ModeDefinition::new)
            .append(new KeyedCodec<>("DisplayNameKey", Codec.STRING, true),
                    (d, v) -> { if (v != null) d.displayNameKey = v; },
                    d -> d.displayNameKey).add()
            .append(new KeyedCodec<>("DisplayNameColor", Codec.STRING, true),
                    (d, v) -> { if (v != null) d.displayNameColor = v; },
                    d -> d.displayNameColor).add()
            .append(new KeyedCodec<>("BossBarHardMode", Codec.BOOLEAN, true),
                    (d, v) -> { if (v != null) d.bossBarHardMode = v; },
                    d -> d.bossBarHardMode).add()
            .append(new KeyedCodec<>("Modifiers", InstanceModifiers.CODEC, true),
                    (d, v) -> { if (v != null) d.modifiers = v; },
                    d -> d.modifiers).add()
            .build();

    /**
     * i18n key for the mode's display name; may be null.
     */
    @Nullable
    private String displayNameKey;

    /**
     * Hex color applied to the display name.
     */
    @Nonnull
    private String displayNameColor = "#d3384e";

    /**
     * Whether the boss bar uses the hard-mode style; defaults to false.
     */
    private boolean bossBarHardMode;

    /**
     * Never null. An absent Modifiers key leaves a fresh bundle, with multipliers at 1.0, empty
     * replacement maps and no other overrides.
     */
    @Nonnull
    private InstanceModifiers modifiers = new InstanceModifiers();

    @Nullable public String getDisplayNameKey() { return displayNameKey; }
    /**
     * Never null: a missing or null DisplayNameColor keeps the "#d3384e" default.
     */
    @Nonnull public String getDisplayNameColor() { return displayNameColor; }
    public boolean isBossBarHardMode() { return bossBarHardMode; }
    @Nonnull public InstanceModifiers getModifiers() { return modifiers; }
}
