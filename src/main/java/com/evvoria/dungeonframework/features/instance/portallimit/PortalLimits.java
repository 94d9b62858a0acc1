package com.evvoria.dungeonframework.features.instance.portallimit;

import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A per-world override of a portal instance's time and entry limits, built
 * from an {@link InstanceModifiers}. A null component means "don't change
 * that aspect"; a time limit that is not positive counts as no override.
 */
public record PortalLimits(
        @Nullable Integer timeLimitSeconds,
        @Nullable Integer allowedEntryCount) {

    /**
     * Example: a time limit of 0 or -5 becomes null, which keeps the portal's own limit. The entry
     * count passes through unchanged, including zero or negative values.
     */
    @Nonnull
    public static PortalLimits of(@Nonnull InstanceModifiers modifiers) {
        Integer timeLimit = modifiers.getTimeLimitSeconds();
        return new PortalLimits(
                timeLimit != null && timeLimit > 0 ? timeLimit : null,
                modifiers.getAllowedEntryCount());
    }

    /**
     * True when neither aspect is overridden. Passing such limits to apply still re-initializes
     * the world with its current values.
     */
    public boolean isEmpty() {
        return timeLimitSeconds == null && allowedEntryCount == null;
    }
}
