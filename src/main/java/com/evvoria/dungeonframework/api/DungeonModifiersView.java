package com.evvoria.dungeonframework.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Read-only view of a dungeon instance's active difficulty modifiers, exposed through
 * {@link DungeonFrameworkAPI#getActiveModifiers}. {@code timeLimitSeconds} and {@code pvpEnabled}
 * may be null.
 */
public record DungeonModifiersView(
    @Nonnull String dungeonId,
    @Nonnull String modeName,
    double mobHealthMultiplier,
    double mobDamageMultiplier,
    double bossHealthMultiplier,
    double bossDamageMultiplier,
    @Nullable Integer timeLimitSeconds,
    @Nullable Boolean pvpEnabled
) {

    /** Whether every multiplier is a no-op, i.e. the instance is not scaled. */
    public boolean isUnscaled() {
        // Uses exact equality, so a computed value like 1.0000001 counts as scaled. The time limit
        // and pvp fields do not affect the result.
        return mobHealthMultiplier == 1.0
            && mobDamageMultiplier == 1.0
            && bossHealthMultiplier == 1.0
            && bossDamageMultiplier == 1.0;
    }
}
