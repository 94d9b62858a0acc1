package com.evvoria.dungeonframework;

import com.evvoria.dungeonframework.utils.StringUtil;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Config model exposing the framework fields (no version field).
 * <p>
 * The framework does not load this class itself; the owning plugin supplies it through
 * {@code DungeonFramework.init(plugin, configSupplier)}.
 */
public class FrameworkConfig {

    /**
     * Of the four setters, only the summoned mounts setter has no null guard, so the decoded value
     * replaces the default exactly as given.
     */
    public static final BuilderCodec<FrameworkConfig> CODEC = BuilderCodec.builder(FrameworkConfig.class, FrameworkConfig::new)
        // world-name wildcards where summoned mounts are blocked
        .append(new KeyedCodec<>("SummonedMountsWorldBlacklist", Codec.STRING_ARRAY),
            (cfg, arr, info) -> cfg.summonedMountsWorldBlacklist = arr,
            (cfg, info) -> cfg.summonedMountsWorldBlacklist).add()
        // world-name wildcards where familiars are blocked; an absent field keeps the default
        .append(new KeyedCodec<>("FamiliarsWorldBlacklist", Codec.STRING_ARRAY, true),
            (cfg, arr, info) -> { if (arr != null) cfg.familiarsWorldBlacklist = arr; },
            (cfg, info) -> cfg.familiarsWorldBlacklist).add()
        .append(new KeyedCodec<>("InstanceHudPosition", HudPosition.CODEC, true),
            (cfg, v, info) -> { if (v != null) cfg.hudPosition = v; },
            (cfg, info) -> cfg.hudPosition).add()
        // whether the native Hytale boss bar is used (default true)
        .append(new KeyedCodec<>("NativeBossBar", Codec.BOOLEAN, true),
            (cfg, v, info) -> { if (v != null) cfg.nativeBossBar = v; },
            (cfg, info) -> cfg.nativeBossBar).add()
        .build();

    /**
     * A decoded list replaces this default pattern outright. It is not merged with it.
     */
    private String[] summonedMountsWorldBlacklist = new String[]{"*Dungeon_Of_Fear*"};
    private String[] familiarsWorldBlacklist = new String[0];
    private HudPosition hudPosition = new HudPosition();
    private boolean nativeBossBar = true;

    /**
     * Raw world-name wildcard patterns for the summoned mounts blacklist.
     */
    public List<String> getSummonedMountsWorldBlacklist() {
        // Arrays.asList returns a fixed-size view backed by the array. set() writes through to
        // this config, and add or remove throw.
        return Arrays.asList(summonedMountsWorldBlacklist);
    }

    public void setSummonedMountsWorldBlacklist(@Nonnull String[] patterns) {
        // Stores the caller's array itself, so later edits to that array change the blacklist.
        this.summonedMountsWorldBlacklist = patterns;
    }

    /**
     * Raw world-name wildcard patterns for the familiars blacklist.
     */
    public List<String> getFamiliarsWorldBlacklist() {
        return Arrays.asList(familiarsWorldBlacklist);
    }

    public void setFamiliarsWorldBlacklist(@Nonnull String[] patterns) {
        this.familiarsWorldBlacklist = patterns;
    }

    /**
     * True when {@code worldName} matches any familiars blacklist pattern.
     */
    public boolean isFamiliarsBlockedIn(@Nonnull String worldName) {
        // With the default empty array, familiars are never blocked. Any single matching pattern
        // is enough.
        for (String pattern : familiarsWorldBlacklist) {
            if (StringUtil.matchesPattern(worldName, pattern)) return true;
        }
        return false;
    }

    public HudPosition getHudPosition() { return hudPosition; }

    public boolean isNativeBossBar() { return nativeBossBar; }

    public void setNativeBossBar(boolean nativeBossBar) { this.nativeBossBar = nativeBossBar; }

    /** Sub-config for HUD position, nested shape
     *  {@code {"Mode": "...", "X": ..., "Y": ...}}. */
    public static final class HudPosition {

        public static final BuilderCodec<HudPosition> CODEC = BuilderCodec.builder(HudPosition.class, HudPosition::new)
            .append(new KeyedCodec<>("Mode", Codec.STRING, true),
                (c, v) -> { if (v != null) c.mode = v; }, c -> c.mode).add()
            .append(new KeyedCodec<>("X", Codec.INTEGER, true),
                (c, v) -> { if (v != null) c.x = v; }, c -> c.x).add()
            .append(new KeyedCodec<>("Y", Codec.INTEGER, true),
                (c, v) -> { if (v != null) c.y = v; }, c -> c.y).add()
            .build();

        private String mode = "Auto";
        /**
         * Defaults are X 12 and Y 90. Fields missing from the config keep them because the codec
         * setters ignore null.
         */
        private int x = 12;
        private int y = 90;

        /**
         * Package-private, so instances come from the codec or this package.
         */
        HudPosition() {}

        /**
         * @param hasObjectives whether the current instance has objective tasks, used only in "Auto" mode
         * @return true if the HUD should be anchored left: always for "Left", never for "Right" or "Custom",
         *         and {@code hasObjectives} otherwise
         */
        public boolean resolveLeft(boolean hasObjectives) {
            // Matching ignores case. Any other mode, such as "Auto" or a misspelling, falls back
            // to hasObjectives.
            return switch (mode.toLowerCase()) {
                case "left" -> true;
                case "right", "custom" -> false;
                default -> hasObjectives;
            };
        }

        public boolean isFixed() {
            // Every mode other than "Auto" counts as fixed, including unrecognized spellings.
            return !mode.equalsIgnoreCase("Auto");
        }

        public boolean isCustom() {
            return mode.equalsIgnoreCase("Custom");
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public String getMode() { return mode; }

        public void setMode(@Nonnull String mode) { this.mode = mode; }
        public void setX(int x) { this.x = x; }
        public void setY(int y) { this.y = y; }
    }
}
