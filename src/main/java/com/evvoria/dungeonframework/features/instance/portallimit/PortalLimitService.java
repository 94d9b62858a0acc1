package com.evvoria.dungeonframework.features.instance.portallimit;

import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.builtin.portals.integrations.PortalRemovalCondition;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.builtin.portals.utils.PortalWorldUtils;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Overrides a portal instance's time/entry limits by re-initializing its
 * {@link PortalWorld} resource. An overridden time limit still gets the
 * portal type's extra time-limit seconds added, and each player's
 * already-used entry count is carried over across the re-initialization.
 * <p>
 * If the time limit is overridden and the instance's timer has already
 * started, the remaining seconds are set to the new limit.
 * <p>
 * A world whose {@link PortalWorld} has no portal type is skipped entirely.
 */
public final class PortalLimitService {

    private PortalLimitService() {
    }

    public static void apply(@Nonnull World world, @Nonnull PortalLimits limits) {
        PortalWorld portalWorld = world.getEntityStore().getStore().getResource(PortalWorld.getResourceType());
        PortalType portalType = portalWorld.getPortalType();
        if (portalType == null) {
            return;
        }

        Integer timeOverride = limits.timeLimitSeconds();
        // Example: an override of 600 with 120 extra seconds gives 720. With no override the
        // current limit is reused unchanged, and no extra seconds are added.
        int timeLimit = timeOverride != null
                ? timeOverride + PortalWorldUtils.getExtraTimeLimitSeconds(portalType)
                : portalWorld.getTimeLimitSeconds();
        Integer entryOverride = limits.allowedEntryCount();
        int allowedEntryCount = entryOverride != null
                ? entryOverride
                : portalWorld.getAllowedEntryCount();

        // This replaces the world's removal conditions with exactly this one, which carries the
        // new limit.
        PortalRemovalCondition removal = new PortalRemovalCondition(timeLimit);
        InstanceWorldConfig.ensureAndGet(world.getWorldConfig()).setRemovalConditions(new RemovalCondition[] { removal });

        // Counts are read before init so they can be replayed afterwards. Only players currently
        // in the world are captured.
        Map<UUID, Integer> entryCounts = new HashMap<>();
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            entryCounts.put(playerRef.getUuid(), portalWorld.getEntryCount(playerRef.getUuid()));
        }

        portalWorld.init(world, portalType, timeLimit, removal, portalWorld.getGameplayConfig(), allowedEntryCount);

        for (Map.Entry<UUID, Integer> entry : entryCounts.entrySet()) {
            // A count of 2 becomes two recordEntry calls.
            for (int i = 0; i < entry.getValue(); i++) {
                portalWorld.recordEntry(entry.getKey());
            }
        }

        // With no time override, the running timer's remaining seconds are left alone.
        if (timeOverride != null && removal.hasTimerStarted(world)) {
            PortalRemovalCondition.setRemainingSeconds(world, timeLimit);
        }
    }
}
