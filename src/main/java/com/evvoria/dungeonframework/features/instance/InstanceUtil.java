package com.evvoria.dungeonframework.features.instance;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for dealing with "instance" worlds. Kept in the instance package so
 * any system can pull the per-dungeon id off a {@link World} without
 * re-implementing the prefix rules.
 */
public final class InstanceUtil {

    /** Naming convention for instance worlds: {@code instance-<Id>-<UUID>}. */
    public static final String INSTANCE_PREFIX = "instance-";

    /** Length of the "-&lt;UUID&gt;" suffix: a 36-character UUID plus its leading hyphen. */
    public static final int UUID_SUFFIX_LEN = 37;

    private InstanceUtil() {}

    /**
     * Extracts the dungeon Id segment from an instance world's name.
     * "instance-MyDungeon-0be3486e-..." -> "MyDungeon".
     * Returns null for non-instance worlds.
     */
    @Nullable
    public static String getDungeonId(@Nonnull World world) {
        return parseInstanceId(world.getName());
    }

    /**
     * String-form parser for instance world names.
     */
    @Nullable
    public static String parseInstanceId(@Nonnull String worldName) {
        if (!worldName.startsWith(INSTANCE_PREFIX)) return null;
        String withoutPrefix = worldName.substring(INSTANCE_PREFIX.length());
        // The name needs at least one id character before the 37-character suffix. A name of
        // "instance-" plus exactly 37 characters yields null. The suffix is not checked to be a
        // UUID; any trailing 37 characters are cut.
        if (withoutPrefix.length() <= UUID_SUFFIX_LEN) return null;
        // For example, "instance-Prism_Plains-" plus a 36-character UUID leaves 49 characters
        // after the prefix. Cutting 37 gives "Prism_Plains".
        return withoutPrefix.substring(0, withoutPrefix.length() - UUID_SUFFIX_LEN);
    }

    /**
     * True iff the world is an instance of a dungeon that has a per-dungeon
     * config. Calls {@link #getDungeonId} and then checks the asset map
     * for a matching {@code InstanceConfig.json}.
     */
    public static boolean isDungeonWorld(@Nonnull World world) {
        String id = getDungeonId(world);
        // Both conditions are required: an instance-style name and a loaded config under the
        // parsed id.
        return id != null && DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(id) != null;
    }

    /**
     * Converts a raw Id to a display name: underscores and dashes become spaces,
     * first letter after each boundary is capitalized, other letters preserved
     * as-is (so "Prism_Plains" -> "Prism Plains"). An empty Id yields "Dungeon".
     */
    @Nonnull
    public static String toDisplayName(@Nonnull String instanceId) {
        if (instanceId.isEmpty()) return "Dungeon";
        StringBuilder out = new StringBuilder(instanceId.length());
        boolean cap = true;
        for (char c : instanceId.toCharArray()) {
            // Each separator becomes its own space, so "A__B" gives "A  B".
            if (c == '_' || c == '-') {
                out.append(' ');
                cap = true;
            } else {
                // Only the first letter after a boundary is upper-cased. "prism_plains" gives
                // "Prism Plains", and letters that are already upper case stay upper case.
                out.append(cap ? Character.toUpperCase(c) : c);
                cap = false;
            }
        }
        return out.toString();
    }
}
