// Part of the stand-in for the game server API: the block entities of one chunk section, by block index.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;

public class BlockComponentSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(BlockComponentSection.class, "BlockComponentSection", null, BlockComponentSection::new);
    private final Map<Integer, Ref<ChunkStore>> references = new HashMap<>();
    private final Map<Integer, Holder<ChunkStore>> holders = new HashMap<>();

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() { return TYPE; }

    /** The block entity at {@code index}, or null. */
    public Ref<ChunkStore> getBlockReference(int index) { return references.get(index); }

    /** The components of a block at {@code index} kept inline, not as an entity, or null. */
    public Holder<ChunkStore> getBlockHolder(int index) { return holders.get(index); }

    /** Host: binds a block entity to a block index. */
    public void putBlockReference(int index, Ref<ChunkStore> ref) { references.put(index, ref); }

    /** Host: unbinds {@code ref} from a block index, if it is the one bound there. */
    public void removeBlockReference(int index, Ref<ChunkStore> ref) { references.remove(index, ref); }

    /** Host: keeps a block's components inline at {@code index} (null removes them). */
    public void putBlockHolder(int index, Holder<ChunkStore> holder) {
        if (holder == null) holders.remove(index);
        else holders.put(index, holder);
    }

    @Override
    public BlockComponentSection clone() {
        BlockComponentSection copy = new BlockComponentSection();
        copy.references.putAll(references);
        holders.forEach((index, holder) -> copy.holders.put(index, holder.clone()));
        return copy;
    }
}
