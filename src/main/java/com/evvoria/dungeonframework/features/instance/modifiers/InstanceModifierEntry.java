package com.evvoria.dungeonframework.features.instance.modifiers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-entry difficulty modes, keyed by mode name, plus an optional
 * {@code Version} marker.
 */
public final class InstanceModifierEntry {

    /** Codec for the mode name -> {@link InstanceModifiers} map. */
    private static final MapCodec<InstanceModifiers, Map<String, InstanceModifiers>> MODES_CODEC =
            new MapCodec<>(InstanceModifiers.CODEC, Object2ObjectOpenHashMap::new);

    /**
     * Version is assigned even when the key is absent, so it decodes to null. Modes is assigned
     * only when present, so a missing key keeps the empty map.
     */
    @Nonnull
    public static final BuilderCodec<InstanceModifierEntry> CODEC = BuilderCodec.builder(
                    InstanceModifierEntry.class, InstanceModifierEntry::new)
            .append(new KeyedCodec<>("Version", Codec.INTEGER, true),
                    (e, v) -> e.version = v,
                    e -> e.version).add()
            .append(new KeyedCodec<>("Modes", MODES_CODEC, true),
                    (e, v) -> { if (v != null) e.modes = v; },
                    e -> e.modes).add()
            .build();

    /** Optional schema-version marker. */
    @Nullable
    private Integer version;

    /** Mode id -> modifier bundle. */
    @Nonnull
    private Map<String, InstanceModifiers> modes = Collections.emptyMap();

    @Nullable
    public Integer getVersion() {
        return version;
    }

    public void setVersion(@Nullable Integer version) {
        this.version = version;
    }

    /**
     * Returns the live map, not a copy. When nothing was decoded or set, this is the immutable
     * empty map, and writing to it throws.
     */
    @Nonnull
    public Map<String, InstanceModifiers> getModes() {
        return modes;
    }

    /**
     * Stores the caller's map as given, with no copy.
     */
    public void setModes(@Nonnull Map<String, InstanceModifiers> modes) {
        this.modes = modes;
    }

    /**
     * Unlike resolveMode, this has no "Default" fallback. So hasMode can be false while
     * resolveMode still returns a bundle.
     */
    public boolean hasMode(@Nonnull String modeName) {
        if (modes.containsKey(modeName)) return true;
        // Case-insensitive fallback.
        for (String key : modes.keySet()) {
            if (key.equalsIgnoreCase(modeName)) return true;
        }
        return false;
    }

    /**
     * Resolves a mode name to its matching {@link InstanceModifiers}, falling
     * back to the {@code "Default"} mode, or {@code null} when neither exists.
     */
    @Nullable
    public InstanceModifiers resolveMode(@Nonnull String modeName) {
        // The exact-case match runs first, so a key that matches exactly beats any key that
        // differs only in case.
        InstanceModifiers m = modes.get(modeName);
        if (m != null) return m;

        // Case-insensitive fallback.
        for (Map.Entry<String, InstanceModifiers> e : modes.entrySet()) {
            // If several keys match ignoring case, which one wins depends on the hash map's
            // iteration order.
            if (e.getKey().equalsIgnoreCase(modeName)) return e.getValue();
        }

        // The "Default" lookup is exact-case only, so a key such as "default" is not used as the
        // fallback.
        return modes.get("Default");
    }
}
