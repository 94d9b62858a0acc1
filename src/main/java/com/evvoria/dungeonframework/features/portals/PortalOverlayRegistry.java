/*
 * Tracks particle overlays for instance portals in two static concurrent maps. recordPending
 * stores a snapshot by instance id, and commit moves it into the active map keyed by destination
 * world name. consumeActive and removeBySource drop entries. The tick system reads activeOverlays
 * to emit particles, and the world-removal listener calls consumeActive. commit does nothing
 * unless recordPending ran first for the same instance id.
 */
package com.evvoria.dungeonframework.features.portals;

import com.hypixel.hytale.protocol.Color;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Per-destination-world ActiveOverlay cache. Two-stage record: {@link #recordPending}
 * stashes the spawn snapshot keyed by instance id; {@link #commit} promotes it once
 * the destination world name is known.
 */
public final class PortalOverlayRegistry {

    /**
     * A later recordPending for the same instance id replaces the earlier snapshot.
     */
    private static final ConcurrentHashMap<String, ActiveOverlay> PENDING_BY_INSTANCE = new ConcurrentHashMap<>();
    /**
     * Holds at most one overlay per destination world; a second commit to the same world replaces
     * the first.
     */
    private static final ConcurrentHashMap<String, ActiveOverlay> ACTIVE_BY_DEST_WORLD = new ConcurrentHashMap<>();

    private PortalOverlayRegistry() {
    }

    public static void recordPending(@Nonnull String instanceId, @Nullable String particleSystemId,
                                     @Nullable String tintParticleSystemId, @Nullable Color tintColor,
                                     @Nonnull String sourceWorldName, @Nonnull Vector3i pos, int rotation) {
        // The destination name stays empty until commit supplies it through a copy.
        PENDING_BY_INSTANCE.put(instanceId, new ActiveOverlay(particleSystemId, tintParticleSystemId, tintColor,
                sourceWorldName, pos, rotation, ""));
    }

    public static void commit(@Nonnull String instanceId, @Nonnull String destinationWorldName) {
        // Removing the entry means a repeated commit for the same id does nothing.
        ActiveOverlay pending = PENDING_BY_INSTANCE.remove(instanceId);
        if (pending != null) {
            ACTIVE_BY_DEST_WORLD.put(destinationWorldName, pending.withDestinationWorldName(destinationWorldName));
        }
    }

    public static void consumeActive(@Nonnull String destinationWorldName) {
        ACTIVE_BY_DEST_WORLD.remove(destinationWorldName);
    }

    @Nonnull
    public static Collection<ActiveOverlay> activeOverlays() {
        // This is a read-only live view, not a snapshot; its iteration is weakly consistent, so
        // callers may remove entries through the registry while iterating.
        return Collections.unmodifiableCollection(ACTIVE_BY_DEST_WORLD.values());
    }

    /** Drop any active overlay whose source block matches {@code (sourceWorldName, pos)}. */
    public static void removeBySource(@Nonnull String sourceWorldName, @Nonnull Vector3i pos) {
        // Stops after the first match, so at most one overlay is removed per call even if several
        // share the source block.
        Iterator<ActiveOverlay> it = ACTIVE_BY_DEST_WORLD.values().iterator();
        while (it.hasNext()) {
            ActiveOverlay e = it.next();
            if (e.sourceWorldName.equals(sourceWorldName) && e.pos.equals(pos)) {
                it.remove();
                return;
            }
        }
    }

    public static final class ActiveOverlay {
        @Nullable
        public final String particleSystemId;
        @Nullable
        public final String tintParticleSystemId;
        @Nullable
        public final Color tintColor;
        @Nonnull
        public final String sourceWorldName;
        @Nonnull
        public final Vector3i pos;
        public final int rotation;

        @Nonnull
        public final String destinationWorldName;

        ActiveOverlay(@Nullable String particleSystemId, @Nullable String tintParticleSystemId,
                      @Nullable Color tintColor, @Nonnull String sourceWorldName, @Nonnull Vector3i pos,
                      int rotation, @Nonnull String destinationWorldName) {
            this.particleSystemId = particleSystemId;
            this.tintParticleSystemId = tintParticleSystemId;
            this.tintColor = tintColor;
            this.sourceWorldName = sourceWorldName;
            this.pos = pos;
            this.rotation = rotation;
            this.destinationWorldName = destinationWorldName;
        }

        @Nonnull
        ActiveOverlay withDestinationWorldName(@Nonnull String destinationWorldName) {
            // Copies every field and changes only the destination, keeping the record immutable.
            return new ActiveOverlay(particleSystemId, tintParticleSystemId, tintColor, sourceWorldName,
                    pos, rotation, destinationWorldName);
        }
    }
}
