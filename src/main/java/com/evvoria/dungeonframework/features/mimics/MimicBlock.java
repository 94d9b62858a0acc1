package com.evvoria.dungeonframework.features.mimics;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Marks a chunk block that will spawn a mimic when the player tries to open it.
 *
 * Stored as a ChunkStore block component on the chest block.
 * The detection system checks this component to decide whether to cancel the
 * chest-open interaction and spawn the mimic instead.
 */
public class MimicBlock implements Component<ChunkStore> {
    /**
     * Serialised keys are "EntityId" and "Droplists". A MimicBlock built through the constructor
     * starts as "Mimic" with no droplists.
     */
    public static final BuilderCodec<MimicBlock> CODEC = BuilderCodec
            .builder(MimicBlock.class, MimicBlock::new)
            .append(new KeyedCodec<>("EntityId", Codec.STRING),
                    (c, v) -> c.entityId = v, c -> c.entityId)
            .add()
            .append(new KeyedCodec<>("Droplists", Codec.STRING_ARRAY),
                    (c, v) -> c.droplists = v, c -> c.droplists)
            .add()
            .build();

    /** NPC entity ID to spawn as the mimic. */
    private String entityId = "Mimic";

    /** Droplist IDs to use for the mimic's loot when it dies. */
    private String[] droplists = new String[0];

    private static ComponentType<ChunkStore, MimicBlock> COMPONENT_TYPE;

    /**
     * May be set only once. A second call throws.
     */
    public static void setComponentType(ComponentType<ChunkStore, MimicBlock> type) {
        if (COMPONENT_TYPE != null) throw new IllegalStateException("MimicBlock component type already set");
        COMPONENT_TYPE = type;
    }

    /**
     * Throws if read before setComponentType.
     */
    public static ComponentType<ChunkStore, MimicBlock> getComponentType() {
        if (COMPONENT_TYPE == null) throw new IllegalStateException("MimicBlock component type not set");
        return COMPONENT_TYPE;
    }

    public String getEntityId()   { return entityId; }
    /**
     * Returns the internal array itself, so changes by callers affect this component.
     */
    public String[] getDroplists() { return droplists; }

    @Nonnull
    @Override
    public Component<ChunkStore> clone() {
        MimicBlock copy = new MimicBlock();
        copy.entityId  = this.entityId;
        // The clone gets its own array. A null array becomes empty.
        copy.droplists = this.droplists != null ? this.droplists.clone() : new String[0];
        return copy;
    }
}
