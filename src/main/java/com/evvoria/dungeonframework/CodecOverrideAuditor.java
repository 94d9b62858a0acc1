package com.evvoria.dungeonframework;

import com.evvoria.dungeonframework.features.mounts.PlayerOnlyExitInstanceInteraction;
import com.evvoria.dungeonframework.features.portals.DungeonPortalPageSupplier;
import com.hypixel.hytale.codec.lookup.ACodecMapCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Verifies that the {@link com.hypixel.hytale.codec.lookup.ACodecMapCodec} overrides the framework
 * registers still point at our classes.
 * <p>
 * Any other plugin can register over the same codec keys, and plugin load order decides whose class wins,
 * so an overridden entry only shows up as a logged warning here.
 */
public final class CodecOverrideAuditor {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Static utility with no instances.
     */
    private CodecOverrideAuditor() {}

    /**
     * Checks each override the framework depends on and logs a WARNING for the ones that have been
     * unregistered or taken over by another plugin. Silent when everything is in order.
     */
    public static void runAudit() {
        // Both checks always run, since each one only logs and never throws, so one conflict does
        // not hide the other.
        checkCodecOverride(Interaction.CODEC, "ExitInstance", PlayerOnlyExitInstanceInteraction.class);
        checkCodecOverride(OpenCustomUIInteraction.PAGE_CODEC, "PortalDevice", DungeonPortalPageSupplier.class);
    }

    private static void checkCodecOverride(
        @Nonnull ACodecMapCodec<String, ?, ?> codec,
        @Nonnull String id,
        @Nonnull Class<?> expectedClass
    ) {
        // A null class is treated as the key having no registration at all.
        Class<?> actualClass = codec.getClassFor(id);
        if (actualClass == null) {
            LOGGER.at(Level.WARNING).log(
                "Codec '%s' on %s has no class registered, our override appears to have been unregistered, " +
                    "framework features that depend on it may not work",
                id, codec.getClass().getSimpleName()
            );
            // Returning here keeps the identity check below from comparing against a null class.
            return;
        }
        // This is an identity comparison, so a subclass of the expected class also counts as a
        // replacement and is reported.
        if (actualClass != expectedClass) {
            LOGGER.at(Level.WARNING).log(
                "Codec '%s' on %s is registered as %s, expected %s, another plugin (loaded after us) replaced our " +
                    "override and the framework feature that depends on it will not work, " +
                    "adjust mod load order or contact the conflicting mod's author",
                id, codec.getClass().getSimpleName(), actualClass.getName(), expectedClass.getName()
            );
        }
    }
}
