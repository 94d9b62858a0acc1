/*
 * Records, per block, the UUIDs of players who have used it, stored as a chunk-store component and
 * persisted through CODEC as a UUID array under the key UsedBy. The component type must be
 * registered once through setComponentType before getComponentType is called. hasUsed and markUsed
 * read and update the set, and clone gives each copy its own set.
 */
package com.evvoria.dungeonframework.features.objectives.blockstates;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chunk-store component that tracks which players have already used a given block. Serialised
 * via {@link #CODEC} so the record survives world reloads.
 */
public class UseOnceBlock implements Component<ChunkStore> {
    @Nonnull
    public static final BuilderCodec<UseOnceBlock> CODEC = BuilderCodec.builder(UseOnceBlock.class, UseOnceBlock::new)
            .append(
                    new KeyedCodec<>("UsedBy", new ArrayCodec<>(Codec.UUID_BINARY, UUID[]::new)),
                    (c, v) -> {
                        // Clearing first makes decoding replace, rather than merge with, whatever
                        // the instance already held; a null array leaves the set empty.
                        c.usedBy.clear();
                        if (v != null) {
                            c.usedBy.addAll(Arrays.asList(v));
                        }
                    },
                    c -> c.usedBy.toArray(new UUID[0])
            ).add()
            .build();

    private static ComponentType<ChunkStore, UseOnceBlock> COMPONENT_TYPE;

    private Set<UUID> usedBy = new HashSet<>();

    /**
     * The type can be set only once: a second call throws instead of replacing the registered
     * type.
     */
    public static void setComponentType(ComponentType<ChunkStore, UseOnceBlock> type) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("UseOnceBlock component type already set");
        }
        COMPONENT_TYPE = type;
    }

    public static ComponentType<ChunkStore, UseOnceBlock> getComponentType() {
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("UseOnceBlock component type not set");
        }
        return COMPONENT_TYPE;
    }

    public boolean hasUsed(@Nonnull UUID playerUuid) {
        return usedBy.contains(playerUuid);
    }

    /**
     * Adding a UUID that is already present changes nothing, so repeated marks for the same player
     * are harmless.
     */
    public void markUsed(@Nonnull UUID playerUuid) {
        usedBy.add(playerUuid);
    }

    @Override
    @Nullable
    public Component<ChunkStore> clone() {
        UseOnceBlock copy = new UseOnceBlock();
        // A fresh HashSet keeps later markUsed calls on one copy from showing up in the other.
        copy.usedBy = new HashSet<>(this.usedBy);
        return copy;
    }
}
