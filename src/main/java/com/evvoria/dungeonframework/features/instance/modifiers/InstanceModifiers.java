package com.evvoria.dungeonframework.features.instance.modifiers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-mode override bundle. Null fields mean "no override". The resolve methods map null to the
 * DEFAULT_ constants, and replacement lookups pass an unmapped id through unchanged.
 */
public final class InstanceModifiers {

    /** Codec for a {@code Map<String, String>} of replacement ids. */
    private static final MapCodec<String, Map<String, String>> DROP_LIST_REPLACEMENTS_CODEC =
            new MapCodec<>(Codec.STRING, Object2ObjectOpenHashMap::new);

    /**
     * Same shape as the drop-list codec: original spawner id to replacement id.
     */
    private static final MapCodec<String, Map<String, String>> BLOCK_SPAWNER_REPLACEMENTS_CODEC =
            new MapCodec<>(Codec.STRING, Object2ObjectOpenHashMap::new);

    /**
     * Each setter ignores null, so an absent key keeps the field's default. TimeLimitSeconds and
     * AllowedEntryCount go through their setters, so a decoded 0 time limit or -1 count becomes
     * null. PartyScaling is assigned directly, so an absent key leaves it null.
     */
    public static final BuilderCodec<InstanceModifiers> CODEC = BuilderCodec.builder(
                    InstanceModifiers.class, InstanceModifiers::new)
            .append(new KeyedCodec<>("MobHealthMultiplier", Codec.DOUBLE, true),
                    (m, v, info) -> { if (v != null) m.mobHealthMultiplier = v; },
                    (m, info) -> m.mobHealthMultiplier).add()
            .append(new KeyedCodec<>("MobDamageMultiplier", Codec.DOUBLE, true),
                    (m, v, info) -> { if (v != null) m.mobDamageMultiplier = v; },
                    (m, info) -> m.mobDamageMultiplier).add()
            .append(new KeyedCodec<>("BossHealthMultiplier", Codec.DOUBLE, true),
                    (m, v, info) -> { if (v != null) m.bossHealthMultiplier = v; },
                    (m, info) -> m.bossHealthMultiplier).add()
            .append(new KeyedCodec<>("BossDamageMultiplier", Codec.DOUBLE, true),
                    (m, v, info) -> { if (v != null) m.bossDamageMultiplier = v; },
                    (m, info) -> m.bossDamageMultiplier).add()
            .append(new KeyedCodec<>("DropListReplacements", DROP_LIST_REPLACEMENTS_CODEC, true),
                    (m, v, info) -> { if (v != null) m.dropListReplacements = v; },
                    (m, info) -> m.dropListReplacements).add()
            .append(new KeyedCodec<>("BlockSpawnerReplacements", BLOCK_SPAWNER_REPLACEMENTS_CODEC, true),
                    (m, v, info) -> { if (v != null) m.blockSpawnerReplacements = v; },
                    (m, info) -> m.blockSpawnerReplacements).add()
            .append(new KeyedCodec<>("TimeLimitSeconds", Codec.INTEGER, true),
                    (m, v, info) -> { if (v != null) m.setTimeLimitSeconds(v); },
                    (m, info) -> m.timeLimitSeconds).add()
            .append(new KeyedCodec<>("AllowedEntryCount", Codec.INTEGER, true),
                    (m, v, info) -> { if (v != null) m.setAllowedEntryCount(v); },
                    (m, info) -> m.allowedEntryCount).add()
            .append(new KeyedCodec<>("IsPvpEnabled", Codec.BOOLEAN, true),
                    (m, v, info) -> { if (v != null) m.isPvpEnabled = v; },
                    (m, info) -> m.isPvpEnabled).add()
            .append(new KeyedCodec<>("DeathOverrides", DeathOverrides.CODEC, true),
                    (m, v, info) -> { if (v != null) m.deathOverrides = v; },
                    (m, info) -> m.deathOverrides).add()
            .append(new KeyedCodec<>("BossKillRewardsAsDrops", Codec.BOOLEAN, true),
                    (m, v, info) -> { if (v != null) m.bossKillRewardsAsDrops = v; },
                    (m, info) -> m.bossKillRewardsAsDrops).add()
            .append(new KeyedCodec<>("RemoveSpawnReturnPortal", Codec.BOOLEAN, true),
                    (m, v, info) -> { if (v != null) m.removeSpawnReturnPortal = v; },
                    (m, info) -> m.removeSpawnReturnPortal).add()
            .append(new KeyedCodec<>("DisableNpcFriendlyFire", Codec.BOOLEAN, true),
                    (m, v, info) -> { if (v != null) m.disableNpcFriendlyFire = v; },
                    (m, info) -> m.disableNpcFriendlyFire).add()
            .append(new KeyedCodec<>("PartyScaling", PartyScaling.CODEC, true),
                    (m, v, info) -> m.partyScaling = v,
                    (m, info) -> m.partyScaling).add()
            .build();

    // Multipliers start at 1.0, so a mode that doesn't override them is a no-op.
    private double mobHealthMultiplier = 1.0;
    private double mobDamageMultiplier = 1.0;
    private double bossHealthMultiplier = 1.0;
    private double bossDamageMultiplier = 1.0;

    // Asset-id replacement maps. Empty by default.
    @Nonnull
    private Map<String, String> dropListReplacements = Collections.emptyMap();

    @Nonnull
    private Map<String, String> blockSpawnerReplacements = Collections.emptyMap();

    // Null = no override.
    @Nullable
    private Integer timeLimitSeconds;

    // Null = no override; otherwise a non-negative count.
    @Nullable
    private Integer allowedEntryCount;

    /**
     * Null means no override. buildDefault always fills it, with false when nothing is inherited.
     */
    @Nullable
    private Boolean isPvpEnabled;

    /** Run-wide death overrides; null when unset. */
    @Nullable
    private DeathOverrides deathOverrides;

    // Tri-state bool. Default behaviour: drop boss kill rewards as drops.
    @Nullable
    private Boolean bossKillRewardsAsDrops;

    /**
     * When {@code true}, the spawn return portal is removed. {@code null}
     * resolves to {@link #DEFAULT_REMOVE_SPAWN_RETURN_PORTAL} ({@code false}).
     */
    @Nullable
    private Boolean removeSpawnReturnPortal;

    /**
     * Override for disabling NPC friendly fire. {@code null} resolves to
     * {@link #DEFAULT_DISABLE_NPC_FRIENDLY_FIRE} ({@code true}); explicit
     * {@code true} / {@code false} win at the resolve site.
     */
    @Nullable
    private Boolean disableNpcFriendlyFire;

    /** Per-dungeon party scaling override; {@code null} when unset. */
    @Nullable
    private PartyScaling partyScaling;

    /**
     * Default for resolveBossKillRewardsAsDrops() when no value is set.
     */
    public static final boolean DEFAULT_BOSS_KILL_REWARDS_AS_DROPS = true;

    /**
     * Default for {@link #resolveRemoveSpawnReturnPortal()} when no value is set.
     */
    public static final boolean DEFAULT_REMOVE_SPAWN_RETURN_PORTAL = false;

    /**
     * Default for {@link #resolveDisableNpcFriendlyFire()} when no value is set.
     */
    public static final boolean DEFAULT_DISABLE_NPC_FRIENDLY_FIRE = true;

    /**
     * Builds a default modifier bundle seeded from the optional inherited PVP flag
     * and {@link DeathConfig}: multipliers default to {@code 1.0} and all
     * tri-state slots stay {@code null} except {@code isPvpEnabled} and
     * {@code deathOverrides}, which are seeded from the inherited values or
     * initialized with defaults.
     */
    @Nonnull
    public static InstanceModifiers buildDefault(@Nullable Boolean inheritedPvpEnabled, @Nullable DeathConfig inheritedDeath) {
        // The bundle starts from field defaults: multipliers at 1.0, empty replacement maps, and
        // the remaining overrides null.
        InstanceModifiers m = new InstanceModifiers();
        // PVP is always non-null in a built default; a missing inherited flag becomes false.
        m.isPvpEnabled = (inheritedPvpEnabled != null) ? inheritedPvpEnabled : Boolean.FALSE;
        // deathOverrides is likewise never null here. It comes from the inherited config, or from
        // vanilla defaults when none is given.
        m.deathOverrides = (inheritedDeath != null)
                ? DeathOverrides.fromDeathConfig(inheritedDeath)
                : DeathOverrides.vanillaDefaults();

        return m;
    }

    // Getters — multipliers default to 1.0.
    public double getMobHealthMultiplier() { return mobHealthMultiplier; }
    public double getMobDamageMultiplier() { return mobDamageMultiplier; }
    public double getBossHealthMultiplier() { return bossHealthMultiplier; }
    public double getBossDamageMultiplier() { return bossDamageMultiplier; }

    /**
     * Every multiplier setter clamps its input. For example, -2.0 becomes 0.0, 1500.0 becomes
     * 1000.0, and NaN becomes 1.0.
     */
    public void setMobHealthMultiplier(double v) { this.mobHealthMultiplier = clampMultiplier(v); }
    public void setMobDamageMultiplier(double v) { this.mobDamageMultiplier = clampMultiplier(v); }
    public void setBossHealthMultiplier(double v) { this.bossHealthMultiplier = clampMultiplier(v); }
    public void setBossDamageMultiplier(double v) { this.bossDamageMultiplier = clampMultiplier(v); }

    /**
     * Negative values clamp to 0 and values above 1000 clamp to 1000.
     * NaN / Infinity collapse to the "no-op" default of 1.0.
     */
    private static double clampMultiplier(double v) {
        // This check must come first. NaN fails the v < 0.0 test, and Math.min(NaN, 1000.0)
        // returns NaN, so NaN would otherwise be stored.
        if (Double.isNaN(v) || Double.isInfinite(v)) return 1.0;
        if (v < 0.0) return 0.0;
        return Math.min(v, 1000.0);
    }

    /**
     * Both replacement setters store the map as given, without copying it.
     */
    public void setDropListReplacements(@Nonnull Map<String, String> map) { this.dropListReplacements = map; }
    public void setBlockSpawnerReplacements(@Nonnull Map<String, String> map) { this.blockSpawnerReplacements = map; }
    /**
     * Zero or negative means no limit override: 0 becomes null and 90 stays 90.
     */
    public void setTimeLimitSeconds(@Nullable Integer seconds) { this.timeLimitSeconds = (seconds != null && seconds > 0) ? seconds : null; }
    /**
     * Unlike the time limit, 0 is kept as a valid count; -1 becomes null.
     */
    public void setAllowedEntryCount(@Nullable Integer count) { this.allowedEntryCount = (count != null && count >= 0) ? count : null; }
    public void setIsPvpEnabled(@Nullable Boolean enabled) { this.isPvpEnabled = enabled; }
    public void setDeathOverrides(@Nullable DeathOverrides overrides) { this.deathOverrides = overrides; }

    @Nonnull public Map<String, String> getDropListReplacements() { return dropListReplacements; }

    /** Returns the mapped replacement id, or the original id when none is mapped. */
    @Nonnull
    public String resolveDropList(@Nonnull String originalDropListId) {
        // The lookup is case-sensitive. Any id without an entry, including one with no mapping at
        // all, is returned unchanged.
        String replacement = dropListReplacements.get(originalDropListId);
        return (replacement != null) ? replacement : originalDropListId;
    }

    @Nonnull public Map<String, String> getBlockSpawnerReplacements() { return blockSpawnerReplacements; }

    /**
     * Same pass-through rule as resolveDropList, applied to block spawner ids.
     */
    @Nonnull
    public String resolveBlockSpawner(@Nonnull String originalSpawnerId) {
        String replacement = blockSpawnerReplacements.get(originalSpawnerId);
        return (replacement != null) ? replacement : originalSpawnerId;
    }

    @Nullable public Integer getTimeLimitSeconds() { return timeLimitSeconds; }
    @Nullable public Integer getAllowedEntryCount() { return allowedEntryCount; }
    @Nullable public Boolean getIsPvpEnabled() { return isPvpEnabled; }

    /** Run-wide death overrides; null when unset. */
    @Nullable public DeathOverrides getDeathOverrides() { return deathOverrides; }

    /**
     * Resolves whether to drop boss kill rewards as drops.
     * Null (no override) maps to {@link #DEFAULT_BOSS_KILL_REWARDS_AS_DROPS} ({@code true}).
     */
    public boolean resolveBossKillRewardsAsDrops() {
        return (bossKillRewardsAsDrops != null) ? bossKillRewardsAsDrops : DEFAULT_BOSS_KILL_REWARDS_AS_DROPS;
    }

    public void setBossKillRewardsAsDrops(@Nullable Boolean enabled) { this.bossKillRewardsAsDrops = enabled; }

    /**
     * Resolves whether to remove the spawn return portal. Null
     * (no override) maps to {@link #DEFAULT_REMOVE_SPAWN_RETURN_PORTAL}
     * ({@code false}).
     */
    public boolean resolveRemoveSpawnReturnPortal() {
        return (removeSpawnReturnPortal != null) ? removeSpawnReturnPortal : DEFAULT_REMOVE_SPAWN_RETURN_PORTAL;
    }

    public void setRemoveSpawnReturnPortal(@Nullable Boolean enabled) { this.removeSpawnReturnPortal = enabled; }

    /**
     * Resolves whether NPC friendly fire is disabled. Null (no override) maps to
     * {@link #DEFAULT_DISABLE_NPC_FRIENDLY_FIRE} ({@code true}).
     */
    public boolean resolveDisableNpcFriendlyFire() {
        return (disableNpcFriendlyFire != null) ? disableNpcFriendlyFire : DEFAULT_DISABLE_NPC_FRIENDLY_FIRE;
    }

    public void setDisableNpcFriendlyFire(@Nullable Boolean enabled) { this.disableNpcFriendlyFire = enabled; }

    @Nullable public PartyScaling getPartyScaling() { return partyScaling; }

    public void setPartyScaling(@Nullable PartyScaling partyScaling) { this.partyScaling = partyScaling; }

    /**
     * Returns an independent copy. Non-empty maps go into new hash maps, and deathOverrides and
     * partyScaling are copied through their own copy(). So editing the copy's maps or nested
     * objects leaves this instance unchanged.
     */
    public InstanceModifiers copy() {
        InstanceModifiers c = new InstanceModifiers();
        c.mobHealthMultiplier = this.mobHealthMultiplier;
        c.mobDamageMultiplier = this.mobDamageMultiplier;
        c.bossHealthMultiplier = this.bossHealthMultiplier;
        c.bossDamageMultiplier = this.bossDamageMultiplier;
        // An empty source map becomes the shared immutable empty map, so the copy's map cannot be
        // written to either.
        c.dropListReplacements = this.dropListReplacements.isEmpty() ? Collections.emptyMap() : new Object2ObjectOpenHashMap<>(this.dropListReplacements);
        c.blockSpawnerReplacements = this.blockSpawnerReplacements.isEmpty() ? Collections.emptyMap() : new Object2ObjectOpenHashMap<>(this.blockSpawnerReplacements);
        c.timeLimitSeconds = this.timeLimitSeconds;
        c.allowedEntryCount = this.allowedEntryCount;
        c.isPvpEnabled = this.isPvpEnabled;
        c.deathOverrides = (this.deathOverrides == null) ? null : this.deathOverrides.copy();
        c.bossKillRewardsAsDrops = this.bossKillRewardsAsDrops;
        c.removeSpawnReturnPortal = this.removeSpawnReturnPortal;
        c.disableNpcFriendlyFire = this.disableNpcFriendlyFire;
        c.partyScaling = (this.partyScaling == null) ? null : this.partyScaling.copy();
        return c;
    }
}
