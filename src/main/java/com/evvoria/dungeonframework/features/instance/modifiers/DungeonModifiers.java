package com.evvoria.dungeonframework.features.instance.modifiers;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Top-level container for managed instance gameplay modifiers.
 * Supports multiple instances, each with multiple modes that can be switched at runtime.
 *
 * <p>Written per pack to {@code InstanceModifiers/<Group>_<PackName>.json} in the
 * plugin's data directory and read back on later startups to preserve user edits.</p>
 */
public final class DungeonModifiers {

    /**
     * Keys are instance ids; each value is decoded with the entry codec into a fastutil open hash
     * map.
     */
    private static final MapCodec<InstanceModifierEntry, Map<String, InstanceModifierEntry>> INSTANCES_CODEC =
        new MapCodec<>(InstanceModifierEntry.CODEC, Object2ObjectOpenHashMap::new);

    /**
     * A missing or null Instances key keeps the empty map from the field initializer, so
     * getInstances never returns null.
     */
    @Nonnull
    public static final BuilderCodec<DungeonModifiers> CODEC =
        BuilderCodec.builder(DungeonModifiers.class, DungeonModifiers::new)
            .append(new KeyedCodec<>("Instances", INSTANCES_CODEC, true),
                (d, v) -> { if (v != null) d.instances = v; }, d -> d.instances).add()
            .build();

    @Nonnull
    private Map<String, InstanceModifierEntry> instances = new Object2ObjectOpenHashMap<>();

    public DungeonModifiers() {}

    @Nonnull
    public Map<String, InstanceModifierEntry> getInstances() { return instances; }

    /** Ensures the instances map is mutable. */
    public void ensureMutableInstances() {
        // Any map that is not an Object2ObjectOpenHashMap is copied into one so callers can put
        // entries; an existing open hash map is kept as the same object.
        if (!(instances instanceof Object2ObjectOpenHashMap)) {
            instances = new Object2ObjectOpenHashMap<>(instances);
        }
    }
}
