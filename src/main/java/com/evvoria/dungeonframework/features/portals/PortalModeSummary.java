/*
 * Builds the text a portal UI shows for a dungeon instance: the list of selectable mode names,
 * each mode's label and color, and the rule lines for a given set of instance modifiers. modeNames
 * merges the modes declared in the instance config asset with those from the modifiers service
 * entry, and the entry's modes take over when it has any. infoLines assembles a fixed sequence of
 * translated lines from the modifiers, falling back to portal key and portal type values for the
 * time limit. All members are static and share no mutable state.
 */
package com.evvoria.dungeonframework.features.portals;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.modifiers.DeathOverrides;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifierEntry;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.features.instance.modifiers.ModeDefinition;
import com.hypixel.hytale.builtin.portals.utils.PortalWorldUtils;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared presentation source for instance-portal mode summaries.
 */
public final class PortalModeSummary {

    /**
     * Always the first entry of modeNames and compared ignoring case everywhere, so the default
     * mode is never looked up in the config's mode definitions.
     */
    private static final String DEFAULT_MODE = "Default";
    private static final String KEY_MODE_DEFAULT = "DungeonFramework.instance.mode.Default";
    private static final String KEY_TIME = "DungeonFramework.instance.mode.summary.time";
    private static final String KEY_TIME_UNLIMITED = "server.customUI.portalDevice.durationUnlimited";
    private static final String KEY_ENTRIES_COUNT = "server.customUI.portalDevice.entryLimitCount";
    private static final String KEY_ENTRIES_UNLIMITED = "server.customUI.portalDevice.entryLimitUnlimited";
    private static final String KEY_PVP_ON = "DungeonFramework.instance.mode.summary.pvp.on";
    private static final String KEY_PVP_OFF = "DungeonFramework.instance.mode.summary.pvp.off";
    private static final String KEY_ITEMS_KEPT = "DungeonFramework.instance.mode.summary.items.kept";
    private static final String KEY_ITEMS_DROPPED = "DungeonFramework.instance.mode.summary.items.dropped";
    private static final String KEY_ITEMS_PARTIAL = "DungeonFramework.instance.mode.summary.items.partial";
    private static final String KEY_ITEMS_CONSUMED = "DungeonFramework.instance.mode.summary.items.consumed";
    private static final String KEY_RESPAWN_ENTRANCE = "DungeonFramework.instance.mode.summary.respawn.entrance";
    private static final String KEY_RESPAWN_EXIT = "DungeonFramework.instance.mode.summary.respawn.exit";
    private static final String KEY_EXIT_PORTAL_PRESENT = "DungeonFramework.instance.mode.summary.exitPortal.present";
    private static final String KEY_EXIT_PORTAL_REMOVED = "DungeonFramework.instance.mode.summary.exitPortal.removed";

    private PortalModeSummary() {
    }

    /**
     * Returns "Default", then config-declared modes that also appear in the effective set (config
     * spelling), then effective modes the config lacks, each in map iteration order. Example:
     * config {Default, Hard, Easy} and entry {hard, Nightmare} give [Default, Hard, Nightmare].
     * Hard matches "hard" ignoring case, Easy is absent from the effective set, and Nightmare is
     * appended. With no config asset for the id, only [Default] is returned even if the service
     * has an entry.
     */
    @Nonnull
    public static List<String> modeNames(@Nonnull String instanceId) {
        List<String> names = new ArrayList<>();
        names.add(DEFAULT_MODE);

        DungeonFrameworkInstanceConfigAsset instanceConfig =
            DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId);
        if (instanceConfig == null) {
            return names;
        }

        // The service may be null, and an entry with an empty mode map does not override, so the
        // config's modes become the effective set.
        DungeonModifiersService modifiersService = DungeonFramework.get().getDungeonModifiersService();
        InstanceModifierEntry entry = modifiersService != null ? modifiersService.getEntry(instanceId) : null;
        Map<String, ?> effectiveModes = entry != null && !entry.getModes().isEmpty()
            ? entry.getModes()
            : instanceConfig.getModes();

        for (String declaredMode : instanceConfig.getModes().keySet()) {
            if (!DEFAULT_MODE.equalsIgnoreCase(declaredMode)
                && containsKeyIgnoreCase(effectiveModes, declaredMode)) {
                names.add(declaredMode);
            }
        }

        // names.contains is exact-case, so two effective keys differing only by case are both
        // appended.
        for (String mode : effectiveModes.keySet()) {
            if (DEFAULT_MODE.equalsIgnoreCase(mode)
                || containsKeyIgnoreCase(instanceConfig.getModes(), mode)
                || names.contains(mode)) {
                continue;
            }
            names.add(mode);
        }
        return names;
    }

    /**
     * Tries an exact hash lookup first, then falls back to a linear scan comparing keys ignoring
     * case.
     */
    private static boolean containsKeyIgnoreCase(@Nonnull Map<String, ?> map, @Nonnull String key) {
        if (map.containsKey(key)) {
            return true;
        }
        for (String candidate : map.keySet()) {
            if (candidate.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the raw mode name when there is no config, no matching definition, or no
     * display-name key.
     */
    @Nonnull
    public static Message modeLabel(@Nullable DungeonFrameworkInstanceConfigAsset instanceConfig, @Nonnull String modeName) {
        if (DEFAULT_MODE.equalsIgnoreCase(modeName)) {
            return Message.translation(KEY_MODE_DEFAULT);
        }
        ModeDefinition modeDefinition = instanceConfig != null ? instanceConfig.findMode(modeName) : null;
        if (modeDefinition != null && modeDefinition.getDisplayNameKey() != null) {
            return Message.translation(modeDefinition.getDisplayNameKey());
        }
        return Message.raw(modeName);
    }

    /**
     * Null means no color: always for Default, and whenever no config or mode definition is found.
     */
    @Nullable
    public static String modeColor(@Nullable DungeonFrameworkInstanceConfigAsset instanceConfig, @Nonnull String modeName) {
        if (DEFAULT_MODE.equalsIgnoreCase(modeName)) {
            return null;
        }
        ModeDefinition modeDefinition = instanceConfig != null ? instanceConfig.findMode(modeName) : null;
        return modeDefinition != null ? modeDefinition.getDisplayNameColor() : null;
    }

    /**
     * The time-limit and exit-portal lines are always present. PvP, item and respawn lines appear
     * only when the modifiers set them to recognised values, so the list holds two to five entries
     * in this fixed order.
     */
    @Nonnull
    public static List<Message> infoLines(
        @Nullable InstanceModifiers modifiers,
        @Nullable PortalKey portalKey,
        @Nonnull PortalType portalType
    ) {
        List<Message> lines = new ArrayList<>();
        lines.add(timeLimit(modifiers, portalKey, portalType));
        addIfSet(lines, pvp(modifiers));
        addIfSet(lines, itemsOnDeath(modifiers));
        addIfSet(lines, respawn(modifiers));
        lines.add(exitPortal(modifiers));
        return lines;
    }

    private static void addIfSet(@Nonnull List<Message> lines, @Nullable Message line) {
        if (line != null) {
            lines.add(line);
        }
    }

    /**
     * Precedence is modifier override, then portal key, then portal type. A non-positive base
     * means unlimited, and the extra time is not added. Otherwise the extra seconds are added
     * before truncating to minutes; for example, 1500 base plus 90 extra gives 1590 s, which is 26
     * minutes.
     */
    @Nonnull
    private static Message timeLimit(
        @Nullable InstanceModifiers modifiers,
        @Nullable PortalKey portalKey,
        @Nonnull PortalType portalType
    ) {
        Integer override = modifiers != null ? modifiers.getTimeLimitSeconds() : null;
        int baseSeconds = override != null ? override :
            portalKey != null ? portalKey.getTimeLimitSeconds() :
                portalType.getTimeLimitSeconds();
        if (baseSeconds <= 0) {
            return Message.translation(KEY_TIME_UNLIMITED);
        }
        long totalMinutes = TimeUnit.SECONDS.toMinutes(
            baseSeconds + PortalWorldUtils.getExtraTimeLimitSeconds(portalType));
        return Message.translation(KEY_TIME).param("minutes", totalMinutes);
    }

    /**
     * Uses the same override, portal key, portal type precedence as the time limit; a non-positive
     * count means unlimited. It is not part of infoLines.
     */
    @Nonnull
    public static Message entryLimit(
        @Nullable InstanceModifiers modifiers,
        @Nullable PortalKey portalKey,
        @Nonnull PortalType portalType
    ) {
        Integer override = modifiers != null ? modifiers.getAllowedEntryCount() : null;
        int allowedEntryCount = override != null ? override :
            portalKey != null ? portalKey.getAllowedEntryCount() : portalType.getAllowedEntryCount();
        if (allowedEntryCount <= 0) {
            return Message.translation(KEY_ENTRIES_UNLIMITED);
        }
        return Message.translation(KEY_ENTRIES_COUNT).param("count", allowedEntryCount);
    }

    @Nullable
    private static Message pvp(@Nullable InstanceModifiers modifiers) {
        Boolean isPvpEnabled = modifiers != null ? modifiers.getIsPvpEnabled() : null;
        if (isPvpEnabled == null) {
            return null;
        }
        return Message.translation(isPvpEnabled ? KEY_PVP_ON : KEY_PVP_OFF);
    }

    @Nullable
    private static Message itemsOnDeath(@Nullable InstanceModifiers modifiers) {
        DeathOverrides deathOverrides = modifiers != null ? modifiers.getDeathOverrides() : null;
        String itemsLossMode = deathOverrides != null ? deathOverrides.getItemsLossMode() : null;
        if (itemsLossMode == null) {
            return null;
        }
        // Upper-casing makes the mode match regardless of case; an unrecognised mode yields null
        // and the line is left out.
        return switch (itemsLossMode.toUpperCase()) {
            case "NONE" -> Message.translation(KEY_ITEMS_KEPT);
            case "ALL" -> Message.translation(KEY_ITEMS_DROPPED);
            case "CONFIGURED" -> Message.translation(KEY_ITEMS_PARTIAL);
            case "CONSUME" -> Message.translation(KEY_ITEMS_CONSUMED);
            default -> null;
        };
    }

    @Nullable
    private static Message respawn(@Nullable InstanceModifiers modifiers) {
        DeathOverrides deathOverrides = modifiers != null ? modifiers.getDeathOverrides() : null;
        String respawnController = deathOverrides != null ? deathOverrides.getRespawnController() : null;
        if (respawnController == null) {
            return null;
        }
        // Unlike the item-loss mode, controller names must match exactly, including case. Both
        // spawn-point controllers are shown as respawning at the entrance, and other controllers
        // omit the line.
        return switch (respawnController) {
            case "ExitInstance" -> Message.translation(KEY_RESPAWN_EXIT);
            case "HomeOrSpawnPoint", "WorldSpawnPoint" -> Message.translation(KEY_RESPAWN_ENTRANCE);
            default -> null;
        };
    }

    @Nonnull
    private static Message exitPortal(@Nullable InstanceModifiers modifiers) {
        // Without modifiers, the exit portal is reported as present.
        boolean removed = modifiers != null && modifiers.resolveRemoveSpawnReturnPortal();
        return Message.translation(removed ? KEY_EXIT_PORTAL_REMOVED : KEY_EXIT_PORTAL_PRESENT);
    }
}
