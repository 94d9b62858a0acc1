package com.evvoria.dungeonframework.features.mimics;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Cancels block-use interactions on mimic blocks and spawns the associated mimic.
 *
 * Flow:
 *  1. Filter to block-use events ({@link InteractionType#Use}).
 *  2. Check whether the block has a {@link MimicBlock} ChunkStore component.
 *  3. Cancel the event immediately (prevents chest from opening).
 *  4. Replace the chest block with an empty block.
 *  5. Spawn the NPC mimic at the chest location, facing away from the chest's
 *     orientation, with a {@link MimicComponent} storing the droplist IDs.
 */
public class MimicDetectionSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
    HytaleLogger LOGGER =  DungeonFramework.get().getLogger();

    public MimicDetectionSystem() {
        super(UseBlockEvent.Pre.class);
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Handles only use events raised by player entities.
        return Player.getComponentType();
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull UseBlockEvent.Pre event) {
        // Other interaction types pass through untouched.
        if (event.getInteractionType() != InteractionType.Use) return;
        Vector3i pos = event.getTargetBlock();
        World world = store.getExternalData().getWorld();
        MimicBlock mimic = getMimicBlock(world, pos);
        if (mimic == null) return;
        // The event is cancelled here, synchronously. The chest stays closed even if the deferred
        // spawn later returns early.
        event.setCancelled(true);

        // Values are captured now, so the deferred task does not need the block component, which
        // is gone once the block is replaced.
        String entityId = mimic.getEntityId();
        String[] droplists = mimic.getDroplists();
        Store<EntityStore> entityStore = world.getEntityStore().getStore();
        // The block change and spawn run later on the world via execute, not inside the event
        // handler.
        world.execute(() -> spawnMimicAndDestroyChest(world, pos, entityId, droplists, entityStore));
    }

    private MimicBlock getMimicBlock(World world, Vector3i pos) {
        Holder<ChunkStore> blockEntity = BlockSectionUtil.blockComponentHolderAt(world, pos.x, pos.y, pos.z);
        if (blockEntity == null) return null;
        return blockEntity.getComponent(MimicBlock.getComponentType());
    }

    private void spawnMimicAndDestroyChest(World world,
                                           Vector3i pos,
                                           String entityId,
                                           String[] droplists,
                                           Store<EntityStore> entityStore) {
        // Verify the block section is still loaded before removing
        if (BlockSectionUtil.sectionRefAt(world, pos.x, pos.y, pos.z) == null) return;
        // An earlier use's task may already have turned this chest into its mimic.
        if (getMimicBlock(world, pos) == null) return;
        // If the "Empty" block type is missing, the chest is left in place and nothing spawns.
        BlockType emptyType = BlockType.getAssetMap().getAsset("Empty");
        if (emptyType == null) return;

        // The rotation must be read before the chest is replaced, or the replacement block's
        // rotation would be used.
        int rotationIndex = BlockSectionUtil.getBlockRotationIndex(world, pos.x, pos.y, pos.z);
        RotationTuple rotationTuple = RotationTuple.get(rotationIndex);
        // Adds π to the chest's yaw, so a yaw of 0 gives π, facing opposite the chest. Pitch and
        // roll are always 0.
        Rotation3f mimicRotation = new Rotation3f(0f, (float) (rotationTuple.yaw().getRadians() + Math.PI), 0f);

        // Replace the chest with an empty block
        BlockSectionUtil.setBlock(world, pos.x, pos.y, pos.z, emptyType, 0, 0, 4);

        // Resolve the NPC role index before spawning.
        int roleIndex = NPCPlugin.get().getIndex(entityId);
        // The chest has already been removed here, so an unknown NPC ID leaves an empty block and
        // no mimic.
        if (roleIndex < 0) {
            LOGGER.atWarning().log("Failed to spawn Mimic. Unknown NPC '%s'", entityId);
            return;
        }

        // Centred on the block in x and z, at the block's base height. For example, block (10, 64,
        // -3) gives (10.5, 64.0, -2.5).
        Vector3d spawnPos = new Vector3d(pos.x + 0.5, pos.y, pos.z + 0.5);
        NPCPlugin.get().spawnEntity(
                entityStore,
                roleIndex,
                spawnPos,
                mimicRotation,
                null, // modelOverride
                (entity, holder, store) -> {
                    // Added in the spawn callback so the mimic carries its droplists from
                    // creation. The array is the same one held by the MimicBlock.
                    holder.addComponent(MimicComponent.getComponentType(), new MimicComponent(droplists));
                },
                null
        );
    }
}
