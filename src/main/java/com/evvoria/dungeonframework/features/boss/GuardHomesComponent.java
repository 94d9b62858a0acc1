package com.evvoria.dungeonframework.features.boss;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Persistent list of guard "homes": the role, captured position and yaw of each
 * registered guard, plus whether that guard has fallen. Instances are treated as
 * immutable; every mutator returns a modified copy.
 */
public final class GuardHomesComponent implements Component<EntityStore> {
    /**
     * One guard "home": its role, its captured position and yaw, and whether its
     * guard has fallen.
     */
    public static final class Home {
        /**
         * Null values decode to defaults, so a decoded Home never holds a null role.
         */
        public static final BuilderCodec<Home> CODEC = BuilderCodec.builder(Home.class, Home::new)
                .append(new KeyedCodec<>("Role", Codec.STRING),
                        (h, v, info) -> h.role = v != null ? v : "", (h, info) -> h.role).add()
                .append(new KeyedCodec<>("X", Codec.DOUBLE),
                        (h, v, info) -> h.x = v != null ? v : 0.0, (h, info) -> h.x).add()
                .append(new KeyedCodec<>("Y", Codec.DOUBLE),
                        (h, v, info) -> h.y = v != null ? v : 0.0, (h, info) -> h.y).add()
                .append(new KeyedCodec<>("Z", Codec.DOUBLE),
                        (h, v, info) -> h.z = v != null ? v : 0.0, (h, info) -> h.z).add()
                .append(new KeyedCodec<>("Yaw", Codec.FLOAT),
                        (h, v, info) -> h.yaw = v != null ? v : 0f, (h, info) -> h.yaw).add()
                .append(new KeyedCodec<>("Fallen", Codec.BOOLEAN, true),
                        (h, v, info) -> h.fallen = v != null && v, (h, info) -> h.fallen).add()
                .build();

        private String role = "";
        private double x, y, z;
        private float yaw;
        private boolean fallen;

        public Home() {}

        public Home(@Nonnull String role, double x, double y, double z, float yaw) {
            this.role = role;
            this.x = x; this.y = y; this.z = z;
            this.yaw = yaw;
        }

        @Nonnull public String getRole() { return role; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public float getYaw() { return yaw; }
        public boolean isFallen() { return fallen; }

        @Nonnull
        private Home withFallen(boolean value) {
            // Home has no public setters, so marking it fallen builds a new instance instead of
            // changing one that other component copies may share.
            Home copy = new Home(role, x, y, z, yaw);
            copy.fallen = value;
            return copy;
        }

        /** Same role and within {@link #SAME_SPOT_SQ} (squared 3D distance). */
        private boolean sameSpot(@Nonnull Home other) {
            double dx = x - other.x;
            double dy = y - other.y;
            double dz = z - other.z;
            // Yaw and the fallen flag are not compared. For example, (0,0,0) and (1,1,0) give 2.0
            // < 2.25 and match; (1,1,1) gives 3.0 and does not.
            return role.equals(other.role)
                    && (dx * dx + dy * dy + dz * dz) < SAME_SPOT_SQ;
        }
    }

    /**
     * Squared so sameSpot needs no square root; this is a radius of 1.5, exclusive.
     */
    private static final double SAME_SPOT_SQ = 1.5 * 1.5;

    public static final BuilderCodec<GuardHomesComponent> CODEC = BuilderCodec.builder(
                    GuardHomesComponent.class, GuardHomesComponent::new)
            .append(new KeyedCodec<>("Homes", new ArrayCodec<>(Home.CODEC, Home[]::new)),
                    (c, v, info) -> {
                        // Decoding replaces the list instead of appending to it, and an absent
                        // array leaves it empty.
                        c.homes.clear();
                        if (v != null) c.homes.addAll(Arrays.asList(v));
                    },
                    (c, info) -> c.homes.toArray(new Home[0])).add()
            .build();

    private static ComponentType<EntityStore, GuardHomesComponent> COMPONENT_TYPE;

    /**
     * Set-once; a second registration throws.
     */
    public static void setComponentType(@Nonnull ComponentType<EntityStore, GuardHomesComponent> type) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("GuardHomesComponent component type already set");
        }
        COMPONENT_TYPE = type;
    }

    @Nonnull
    public static ComponentType<EntityStore, GuardHomesComponent> getComponentType() {
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("GuardHomesComponent component type not set");
        }
        return COMPONENT_TYPE;
    }

    private final List<Home> homes = new ArrayList<>();

    public GuardHomesComponent() {}

    public GuardHomesComponent(@Nonnull GuardHomesComponent other) {
        // Shallow copy; it shares Home instances, which is fine because Home cannot be changed
        // after construction.
        this.homes.addAll(other.homes);
    }

    @Nonnull
    public List<Home> getHomes() {
        // Read-only view; changes go through the with* methods.
        return Collections.unmodifiableList(homes);
    }

    /**
     * Copy with {@code home} added. Returns null (no-op) when a home already exists
     * at that spot, so repeated captures of the same guard are idempotent.
     */
    public GuardHomesComponent withHome(@Nonnull Home home) {
        for (Home known : homes) {
            if (known.sameSpot(home)) return null;
        }
        GuardHomesComponent copy = new GuardHomesComponent(this);
        copy.homes.add(home);
        return copy;
    }

    /**
     * Flag the first un-fallen home matching the given role and position as fallen.
     * Returns the updated component, or {@code null} when no un-fallen home matches.
     */
    public GuardHomesComponent withFallen(@Nonnull String role, double x, double y, double z) {
        // Yaw is irrelevant because sameSpot ignores it.
        Home probe = new Home(role, x, y, z, 0f);
        for (int i = 0; i < homes.size(); i++) {
            Home known = homes.get(i);
            // Several homes can lie within range of the probe; the first un-fallen one in list
            // order is flagged, and already-fallen ones are skipped so a second death at the spot
            // flags the next guard.
            if (!known.fallen && known.sameSpot(probe)) {
                GuardHomesComponent copy = new GuardHomesComponent(this);
                copy.homes.set(i, known.withFallen(true));
                return copy;
            }
        }
        return null;
    }

    /** Whether any registered home has a fallen guard. */
    public boolean anyFallen() {
        for (Home home : homes) {
            if (home.fallen) return true;
        }
        return false;
    }

    /** Copy with every home un-fallen. */
    @Nonnull
    public GuardHomesComponent revived() {
        // Builds a fresh list; the original keeps its fallen flags.
        GuardHomesComponent copy = new GuardHomesComponent();
        for (Home home : homes) copy.homes.add(home.withFallen(false));
        return copy;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        return new GuardHomesComponent(this);
    }
}
