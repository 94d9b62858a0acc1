// Part of the stand-in for the game server API: block entities (a block's components) and the host's block actions.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.joml.Vector3i;

import java.util.Map;

public final class BlockModule {
    private static final BlockModule INSTANCE = new BlockModule();
    private final ComponentType<ChunkStore, BlockStateInfo> blockStateInfoType =
            ChunkStore.REGISTRY.registerComponent(BlockStateInfo.class, "BlockStateInfo", null, null);

    private BlockModule() {
        ChunkStore.REGISTRY.registerSystem(new BindBlockEntities());
    }

    public static BlockModule get() { return INSTANCE; }

    /** The block entity of the block at world coordinates, or null. */
    public static Ref<ChunkStore> getBlockEntity(World world, int x, int y, int z) {
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
        if (sectionRef == null || !sectionRef.isValid()) return null;
        BlockComponentSection components = world.getChunkStore().getStore().getComponent(sectionRef, BlockComponentSection.getComponentType());
        Ref<ChunkStore> ref = components == null ? null : components.getBlockReference(ChunkUtil.indexBlock(x, y, z));
        return ref != null && ref.isValid() ? ref : null;
    }

    // ---- host -----------------------------------------------------------------------

    /**
     * Host: places a block; with {@code components} (e.g. PortalDevice, BlockSpawner, MimicBlock) it also
     * spawns the block's entity from them. Returns that entity, or null when none was given.
     */
    public static Ref<ChunkStore> placeBlock(World world, int x, int y, int z, String blockTypeId, int rotation, Holder<ChunkStore> components) {
        BlockType blockType = BlockType.getAssetMap().getAsset(blockTypeId);
        if (blockType == null) throw new IllegalArgumentException("Unknown block type " + blockTypeId);
        ChunkStore chunkStore = world.getChunkStore();
        Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        Ref<ChunkStore> previous = getBlockEntity(world, x, y, z);
        if (previous != null) chunkStore.getStore().removeEntity(previous, RemoveReason.REMOVE);
        BlockOperations.setBlock(chunkStore, sectionRef, x, y, z, BlockType.getAssetMap().getIndex(blockTypeId), blockType, rotation, 0, 0);
        if (components == null) return null;
        components.addComponent(get().blockStateInfoType, new BlockStateInfo(ChunkUtil.indexBlock(x, y, z), sectionRef));
        return chunkStore.getStore().addEntity(components, AddReason.SPAWN);
    }

    /** Host: places a block as a player would: its type's "BlockEntity" components, decoded by their registered codecs, become its block entity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Ref<ChunkStore> placeBlock(World world, int x, int y, int z, String blockTypeId) {
        BlockType blockType = BlockType.getAssetMap().getAsset(blockTypeId);
        BsonDocument blockEntity = blockType != null ? blockType.getBlockEntity() : null;
        Holder<ChunkStore> components = null;
        if (blockEntity != null) {
            components = new Holder<>();
            for (Map.Entry<String, BsonValue> entry : blockEntity.entrySet()) {
                ComponentType type = ChunkStore.REGISTRY.getComponentType(entry.getKey());
                if (type == null || type.getCodec() == null) throw new IllegalArgumentException("Unknown block component " + entry.getKey());
                components.addComponent(type, (Component) type.getCodec().decode(entry.getValue(), new ExtraInfo()));
            }
        }
        Ref<ChunkStore> ref = placeBlock(world, x, y, z, blockTypeId, 0, components);
        // A hitbox reaching past the unit cell fills the other cells it covers with filler blocks.
        BlockBoundingBoxes hitbox = BlockBoundingBoxes.getAssetMap().getAsset(blockType.getHitboxTypeIndex());
        if (hitbox != null && hitbox.protrudesUnitBox()) {
            Box box = hitbox.get(0).getBoundingBox();
            ChunkStore chunkStore = world.getChunkStore();
            for (int dx = (int) Math.floor(box.min.x); dx < Math.ceil(box.max.x); dx++) {
                for (int dy = (int) Math.floor(box.min.y); dy < Math.ceil(box.max.y); dy++) {
                    for (int dz = (int) Math.floor(box.min.z); dz < Math.ceil(box.max.z); dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockOperations.setBlock(chunkStore, chunkStore.getChunkSectionReferenceAtBlock(x + dx, y + dy, z + dz), x + dx, y + dy, z + dz,
                                BlockType.getAssetMap().getIndex(blockTypeId), blockType, 0, FillerBlockUtil.pack(dx, dy, dz), 0);
                    }
                }
            }
        }
        return ref;
    }

    /** Host: clears the block to Empty; its block entity is removed with RemoveReason.REMOVE. */
    public static void removeBlock(World world, int x, int y, int z) {
        ChunkStore chunkStore = world.getChunkStore();
        BlockOperations.setBlock(chunkStore, chunkStore.getChunkSectionReferenceAtBlock(x, y, z), x, y, z, 0, BlockType.EMPTY, 0, 0, 0);
    }

    /** Host: the block's chunk unloads and loads again: its block entity is saved (each component with a codec, through it) and read back. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void reloadBlock(World world, int x, int y, int z) {
        Ref<ChunkStore> ref = getBlockEntity(world, x, y, z);
        if (ref == null) return;
        Holder<ChunkStore> holder = world.getChunkStore().getStore().removeEntity(ref, RemoveReason.UNLOAD);
        for (ComponentType type : holder.getComponentTypes()) {
            Codec codec = type.getCodec();
            if (codec != null) holder.putComponent(type, (Component) codec.decode(codec.encode(holder.getComponent(type), new ExtraInfo()), new ExtraInfo()));
        }
        world.getChunkStore().getStore().addEntity(holder, AddReason.LOAD);
    }

    /**
     * Host: the entity uses the block with the item of its first hotbar slot in hand: UseBlockEvent.Pre, then, unless
     * cancelled, UseBlockEvent.Post and the block type's interaction chain for {@code type}. Returns whether it went ahead.
     */
    public static boolean useBlock(Ref<EntityStore> ref, InteractionType type, int x, int y, int z) {
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
        BlockSection section = world.getChunkStore().getStore().getComponent(sectionRef, BlockSection.getComponentType());
        BlockType blockType = section == null ? null : BlockType.getAssetMap().getAsset(section.get(x, y, z));
        InventoryComponent hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        InteractionContext context = new InteractionContext(ref, null, null, hotbar == null ? null : hotbar.getInventory(),
                hotbar == null ? -1 : 0, new BlockPosition(x, y, z));
        UseBlockEvent.Pre pre = new UseBlockEvent.Pre(type, context, new Vector3i(x, y, z), blockType);
        store.invoke(ref, pre);
        if (pre.isCancelled()) return false;
        store.invoke(ref, new UseBlockEvent.Post(type, context, new Vector3i(x, y, z), blockType));
        RootInteraction chain = blockType == null ? null : RootInteraction.getAssetMap().getAsset(blockType.getInteractions().get(type.name()));
        InteractionManager manager = store.getComponent(ref, InteractionModule.get().getInteractionManagerComponent());
        if (chain != null && manager != null) manager.queueExecuteChain(manager.initChain(type, context, chain, false));
        return true;
    }

    /** Where a block entity's block is: its section and its index within the section. */
    public static class BlockStateInfo implements Component<ChunkStore> {
        private final int index;
        private final Ref<ChunkStore> sectionRef;

        public BlockStateInfo(int index, Ref<ChunkStore> sectionRef) {
            this.index = index;
            this.sectionRef = sectionRef;
        }

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() { return get().blockStateInfoType; }

        public int getIndex() { return index; }
        public Ref<ChunkStore> getSectionRef() { return sectionRef; }

        @Override
        public BlockStateInfo clone() { return new BlockStateInfo(index, sectionRef); }
    }

    /** Binds each block entity to its block in the section's BlockComponentSection, and unbinds it on removal. */
    public static final class BindBlockEntities extends RefSystem<ChunkStore> {
        @Override
        public Query<ChunkStore> getQuery() {
            return get().blockStateInfoType;
        }

        @Override
        public void onEntityAdded(Ref<ChunkStore> ref, AddReason reason, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
            BlockStateInfo info = store.getComponent(ref, get().blockStateInfoType);
            BlockComponentSection components = store.getComponent(info.getSectionRef(), BlockComponentSection.getComponentType());
            if (components != null) components.putBlockReference(info.getIndex(), ref);
        }

        @Override
        public void onEntityRemove(Ref<ChunkStore> ref, RemoveReason reason, Store<ChunkStore> store, CommandBuffer<ChunkStore> commandBuffer) {
            BlockStateInfo info = store.getComponent(ref, get().blockStateInfoType);
            BlockComponentSection components = store.getComponent(info.getSectionRef(), BlockComponentSection.getComponentType());
            if (components != null) components.removeBlockReference(info.getIndex(), ref);
        }
    }
}
