package com.evvoria.dungeonframework.features.spawning;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.beacons.InitialBeaconDelay;
import com.hypixel.hytale.server.spawning.beacons.LegacySpawnBeaconEntity;
import com.hypixel.hytale.server.spawning.beacons.SpawnBeaconSystems;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Backs off spawn beacons that keep failing to spawn. Failed attempts are detected by reading and
 * resetting {@code LegacySpawnBeaconEntity#getSpawnAttempts()} each tick, before the vanilla controller
 * tick runs.
 *
 * <p>After {@link #FAILURE_THRESHOLD} accumulated failures the beacon is parked with an
 * {@link InitialBeaconDelay} for the current dormancy time, which doubles on every re-offence up to
 * {@link #MAX_DORMANCY_SECONDS}.
 *
 * <p>The failure counter and dormancy time only reset once the beacon has gone without new failures
 * for the current dormancy window plus {@link #EPISODE_GRACE_NANOS}.
 */
public final class SpawnBeaconFailureBackoffSystem extends EntityTickingSystem<EntityStore> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final int FAILURE_THRESHOLD = 6;
    private static final double BASE_DORMANCY_SECONDS = 60.0;
    private static final double MAX_DORMANCY_SECONDS = 900.0;
    /** How long past the current dormancy window a beacon must stay quiet before its counter resets. */
    private static final long EPISODE_GRACE_NANOS = 120L * 1_000_000_000L;

    /**
     * Runs before the vanilla controller tick, so attempts are read and cleared before the
     * controller sees them this tick.
     */
    @Nonnull
    private final Set<Dependency<EntityStore>> dependencies = Set.of(
            new SystemDependency<>(Order.BEFORE, SpawnBeaconSystems.ControllerTick.class));

    /**
     * Per-beacon-entity state, keyed by entity ref. Entries for refs that are no longer valid are pruned
     * by {@link #purgeInvalidRefs()}.
     */
    private final Map<Ref<EntityStore>, FailureState> states = new HashMap<>();

    private static final class FailureState {
        int failures;
        long lastFailureNanos;
        double dormancySeconds = BASE_DORMANCY_SECONDS;
        boolean tripLogged;
    }

    @Override
    @Nonnull
    public Set<Dependency<EntityStore>> getDependencies() {
        return this.dependencies;
    }

    @Nonnull
    public Query<EntityStore> getQuery() {
        return Query.and(LegacySpawnBeaconEntity.getComponentType());
    }

    /**
     * Kept single-threaded because the shared states map is a plain HashMap.
     */
    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        return false;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        ComponentType<EntityStore, LegacySpawnBeaconEntity> legacySpawnBeaconEntityComponentType = LegacySpawnBeaconEntity.getComponentType();
        if (legacySpawnBeaconEntityComponentType == null) {
            return;
        }

        LegacySpawnBeaconEntity beacon = chunk.getComponent(index, legacySpawnBeaconEntityComponentType);
        if (beacon == null) {
            return;
        }

        // Every spawn attempt recorded since the last reset is counted as a failure.
        int attempts = beacon.getSpawnAttempts();
        if (attempts <= 0) {
            return; // no failed attempt since we last looked
        }

        // Reset the counter so later failures are counted anew.
        beacon.setSpawnAttempts(0);

        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        FailureState state = this.states.computeIfAbsent(ref, key -> new FailureState());

        // Quiet long enough since the last failure to be a genuinely new episode: start over from scratch.
        long now = System.nanoTime();
        // For example, at 60s dormancy the window is 60s plus the 120s grace, or 180s; at the 900s
        // cap it is 1020s.
        long episodeWindowNanos = (long) (state.dormancySeconds * 1_000_000_000L) + EPISODE_GRACE_NANOS;
        // A lastFailureNanos of 0 means no failure has been seen yet, so the first failure never
        // triggers a reset.
        if (state.lastFailureNanos != 0 && now - state.lastFailureNanos > episodeWindowNanos) {
            state.failures = 0;
            state.dormancySeconds = BASE_DORMANCY_SECONDS;
            state.tripLogged = false;
        }
        state.lastFailureNanos = now;
        state.failures += attempts;

        if (state.failures < FAILURE_THRESHOLD) {
            return;
        }

        // Trip: park the beacon for the current dormancy window.
        InitialBeaconDelay delay = new InitialBeaconDelay();
        // The delay uses the value from before doubling, so successive trips park for 60, 120,
        // 240, 480, 900, 900... seconds.
        delay.setLoadTimeSpawnDelay(state.dormancySeconds);
        // Added through the command buffer, so the component is applied after this tick rather
        // than immediately.
        commandBuffer.addComponent(ref, InitialBeaconDelay.getComponentType(), delay);

        // Logged once per episode; the episode reset above clears the flag so a later episode logs
        // again.
        if (!state.tripLogged) {
            state.tripLogged = true;
            LOGGER.atInfo().log(
                    "Spawn beacon '%s' keeps failing to spawn, going dormant for %.0fs (doubles up to %.0fs while blocked)",
                    beacon.getSpawnConfigId(),
                    state.dormancySeconds,
                    MAX_DORMANCY_SECONDS);
        }

        state.dormancySeconds = Math.min(state.dormancySeconds * 2.0, MAX_DORMANCY_SECONDS);
        // Park at the threshold so the next failure (after cooldown) re-trips immediately.
        state.failures = FAILURE_THRESHOLD;

        // Pruning happens only when a beacon trips, so state for beacons that never trip stays
        // until some other beacon trips.
        purgeInvalidRefs();
    }

    /**
     * Drops state for beacons whose refs are no longer valid; run lazily whenever a beacon trips.
     */
    private void purgeInvalidRefs() {
        this.states.keySet().removeIf(ref -> !ref.isValid());
    }
}
