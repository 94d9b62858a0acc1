/*
 * Holds boss arena settings decoded from keyed data: a top-level radius and reset delay, plus two
 * optional nested sections for timed health packs and guards. Every key is optional, so a missing
 * key leaves the field's default in place. Present numbers are clamped by the codec setters before
 * they are stored. A section absent from the input stays null, so callers must null-check
 * getHealthPacks and getGuards before reading them.
 */
package com.evvoria.dungeonframework.features.boss;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parsed boss-arena settings, decoded through {@link #CODEC}.
 */
public final class BossArenaConfig {

    /** Arena radius in blocks (at least 1). */
    private double radius = 30.0;
    /**
     * Defaults to 10, and decoding clamps it to at least 0, so a value of -5 is stored as 0.
     */
    private double resetAfterSeconds = 10.0;
    /**
     * Stays null unless a HealthPacks section is present in the decoded data.
     */
    @Nullable private HealthPacks healthPacks;
    @Nullable private Guards guards;

    public double getRadius() { return radius; }
    public double getResetAfterSeconds() { return resetAfterSeconds; }
    @Nullable public HealthPacks getHealthPacks() { return healthPacks; }
    @Nullable public Guards getGuards() { return guards; }

    /** Health pickups spawned on a timer inside the arena. */
    public static final class HealthPacks {
        /** Root interaction id used to spawn a pack. */
        private String rootInteraction = "Root_Health_Pack_Spawn";
        /**
         * Decoded values below 1 become 1, so 0.5 is stored as 1.0.
         */
        private double intervalSeconds = 45.0;
        /** Packs spawned per interval (clamped 1..16). */
        private int count = 1;
        /**
         * Decoding floors this at 0, and the codec applies it independently of maxRadius.
         */
        private double minRadius = 4.0;
        /**
         * Decoding floors this at 1, and the codec does not compare it with minRadius.
         */
        private double maxRadius = 12.0;

        @Nonnull public String getRootInteraction() { return rootInteraction; }
        public double getIntervalSeconds() { return intervalSeconds; }
        public int getCount() { return count; }
        public double getMinRadius() { return minRadius; }
        public double getMaxRadius() { return maxRadius; }

        /**
         * Each setter ignores null, and a blank RootInteraction also keeps the default. Count goes
         * through max(1, min(v, 16)), so 0 becomes 1 and 40 becomes 16.
         */
        @Nonnull
        public static final BuilderCodec<HealthPacks> CODEC =
            BuilderCodec.builder(HealthPacks.class, HealthPacks::new)
                .append(new KeyedCodec<>("RootInteraction", Codec.STRING, true),
                    (c, v) -> { if (v != null && !v.isBlank()) c.rootInteraction = v; },
                    c -> c.rootInteraction).add()
                .append(new KeyedCodec<>("IntervalSeconds", Codec.DOUBLE, true),
                    (c, v) -> { if (v != null) c.intervalSeconds = Math.max(1.0, v); },
                    c -> c.intervalSeconds).add()
                .append(new KeyedCodec<>("Count", Codec.INTEGER, true),
                    (c, v) -> { if (v != null) c.count = Math.max(1, Math.min(v, 16)); },
                    c -> c.count).add()
                .append(new KeyedCodec<>("MinRadius", Codec.DOUBLE, true),
                    (c, v) -> { if (v != null) c.minRadius = Math.max(0.0, v); },
                    c -> c.minRadius).add()
                .append(new KeyedCodec<>("MaxRadius", Codec.DOUBLE, true),
                    (c, v) -> { if (v != null) c.maxRadius = Math.max(1.0, v); },
                    c -> c.maxRadius).add()
                .build();
    }

    /**
     * Guard settings: which role ids count as guards, plus their shield
     * effect and break sound.
     */
    public static final class Guards {
        /**
         * Empty by default, so isGuard returns false for every role until Roles is decoded.
         */
        @Nonnull private String[] roles = new String[0];
        /** Guard radius in blocks (at least 1). */
        private double radius = 30.0;
        /** Effect asset id used as the guard shield. */
        @Nonnull private String shieldEffect = "MD_Guard_Shield";
        /** Sound played when the shield breaks (optional). */
        @Nullable private String breakSound;

        /**
         * Returns the field's own array reference, so changes made by a caller affect isGuard.
         */
        @Nonnull public String[] getRoles() { return roles; }
        /**
         * Performs a linear, exact, case-sensitive equals check against each configured role, and
         * a null roleId returns false without scanning.
         */
        public boolean isGuard(@Nullable String roleId) {
            if (roleId == null) return false;
            for (String r : roles) if (r.equals(roleId)) return true;
            return false;
        }
        public double getRadius() { return radius; }
        @Nonnull public String getShieldEffect() { return shieldEffect; }
        @Nullable public String getBreakSound() { return breakSound; }

        /**
         * When Roles is present, it replaces the whole array rather than merging with it. A blank
         * ShieldEffect keeps the default, while BreakSound is stored exactly as decoded, including
         * null.
         */
        @Nonnull
        public static final BuilderCodec<Guards> CODEC =
            BuilderCodec.builder(Guards.class, Guards::new)
                .append(new KeyedCodec<>("Roles",
                        new ArrayCodec<String>(Codec.STRING, String[]::new), true),
                    (c, v) -> { if (v != null) c.roles = v; },
                    c -> c.roles).add()
                .append(new KeyedCodec<>("Radius", Codec.DOUBLE, true),
                    (c, v) -> { if (v != null) c.radius = Math.max(1.0, v); },
                    c -> c.radius).add()
                .append(new KeyedCodec<>("ShieldEffect", Codec.STRING, true),
                    (c, v) -> { if (v != null && !v.isBlank()) c.shieldEffect = v; },
                    c -> c.shieldEffect).add()
                .append(new KeyedCodec<>("BreakSound", Codec.STRING, true),
                    (c, v) -> c.breakSound = v,
                    c -> c.breakSound).add()
                .build();
    }

    /**
     * The nested sections are decoded with their own codecs and stored as is. The top-level Radius
     * is floored at 1, so 0.2 becomes 1.0.
     */
    @Nonnull
    public static final BuilderCodec<BossArenaConfig> CODEC =
        BuilderCodec.builder(BossArenaConfig.class, BossArenaConfig::new)
            .append(new KeyedCodec<>("Radius", Codec.DOUBLE, true),
                (c, v) -> { if (v != null) c.radius = Math.max(1.0, v); },
                c -> c.radius).add()
            .append(new KeyedCodec<>("ResetAfterSeconds", Codec.DOUBLE, true),
                (c, v) -> { if (v != null) c.resetAfterSeconds = Math.max(0.0, v); },
                c -> c.resetAfterSeconds).add()
            .append(new KeyedCodec<>("HealthPacks", HealthPacks.CODEC, true),
                (c, v) -> c.healthPacks = v, c -> c.healthPacks).add()
            .append(new KeyedCodec<>("Guards", Guards.CODEC, true),
                (c, v) -> c.guards = v, c -> c.guards).add()
            .build();
}
