package com.evvoria.dungeonframework.utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Hytale terrain access at position-level granularity. Read block IDs/block-types/rotation, write blocks, and surface
 * block-component entities within the chunk section at a world coordinate.
 *
 * <p>None of the helpers in this class dispatch to another thread themselves. They dereference
 * {@code world.getChunkStore().getStore()} for component access, so callers are responsible for invoking them from a
 * thread that may access the chunk store.</p>
 */
@SuppressWarnings("removal")
public final class BlockSectionUtil {

	/**
	 * Sentinel returned by {@link #getBlockId} when the section for the requested position is unloaded.
	 */
	public static final int UNKNOWN_BLOCK = -1;

	private BlockSectionUtil() {
	}

	// ------------------------------------------------------------------
	// Section access
	// ------------------------------------------------------------------

	/**
	 * Resolves the chunk-section reference at world coords {@code (x, y, z)}, or {@code null} if the section isn't loaded.
	 *
	 * @param world the world to query.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 */
	@Nullable
	public static Ref<ChunkStore> sectionRefAt(@Nonnull World world, int x, int y, int z) {
		Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
		// A stale (invalid) ref is treated the same as an unloaded section.
		return sectionRef != null && sectionRef.isValid() ? sectionRef : null;
	}

	/**
	 * Resolves the {@link BlockSection} holding world coords {@code (x, y, z)}, or {@code null} if that section isn't loaded.
	 *
	 * @param world the world to query.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 */
	@Nullable
	public static BlockSection sectionAt(@Nonnull World world, int x, int y, int z) {
		Ref<ChunkStore> sectionRef = sectionRefAt(world, x, y, z);
		if (sectionRef == null) {
			return null;
		}
		// Callers such as isAabbObstructed treat a null result as unloaded.
		return world.getChunkStore().getStore().getComponent(sectionRef, BlockSection.getComponentType());
	}

	// ------------------------------------------------------------------
	// Block access
	// ------------------------------------------------------------------

	/**
	 * Returns the rotation index of the block at world coords {@code (x, y, z)}, or {@code 0} if that section isn't loaded.
	 *
	 * @param world the world to query.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 */
	public static int getBlockRotationIndex(@Nonnull World world, int x, int y, int z) {
		BlockSection section = sectionAt(world, x, y, z);
		if (section == null) {
			// Zero here can't be told apart from a loaded block whose rotation index is 0.
			return 0;
		}
		return section.getRotationIndex(x, y, z);
	}

	/**
	 * Returns the block ID at world coords {@code (x, y, z)}, or {@link #UNKNOWN_BLOCK} if that section isn't loaded.
	 *
	 * @param world the world to query.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 */
	public static int getBlockId(@Nonnull World world, int x, int y, int z) {
		BlockSection section = sectionAt(world, x, y, z);
		if (section == null) {
			// getBlockType relies on this sentinel to tell an unloaded section from a real block
			// id.
			return UNKNOWN_BLOCK;
		}
		return section.get(x, y, z);
	}

	/**
	 * Returns the {@link BlockType} at world coords {@code (x, y, z)}, or {@code null} if the section is unloaded.
	 *
	 * @param world the world to query.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 */
	@Nullable
	public static BlockType getBlockType(@Nonnull World world, int x, int y, int z) {
		int id = getBlockId(world, x, y, z);
		if (id == UNKNOWN_BLOCK) {
			return null;
		}
		return BlockType.getAssetMap().getAsset(id);
	}

	/**
	 * Sets the block at world coords {@code (x, y, z)} to {@code blockType}, resolving its ID from the asset map. Routes
	 * through {@link BlockOperations}.
	 *
	 * @param world the world to mutate.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 * @param blockType block type to set.
	 * @param rotation rotation index.
	 * @param filler filler marker.
	 * @param settings settings mask passed to {@link BlockOperations}.
	 * @return {@code false} if the block type isn't registered or the section isn't loaded, otherwise the result of
	 *         {@link BlockOperations}.
	 */
	public static boolean setBlock(@Nonnull World world, int x, int y, int z, @Nonnull BlockType blockType, int rotation, int filler, int settings) {
		// getIndex signals an unregistered block type with Integer.MIN_VALUE, and nothing is
		// written in that case.
		int id = BlockType.getAssetMap().getIndex(blockType.getId());
		if (id == Integer.MIN_VALUE) {
			return false;
		}
		// The resolved id and the block type go together to BlockOperations.
		return setBlock(world, x, y, z, id, blockType, rotation, filler, settings);
	}

	/**
	 * Sets the block at world coords {@code (x, y, z)} by pre-resolved block ID.
	 *
	 * @param world the world to mutate.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 * @param id pre-resolved block ID.
	 * @param blockType matching block type.
	 * @param rotation rotation index.
	 * @param filler filler marker.
	 * @param settings settings mask passed to {@link BlockOperations}.
	 * @return {@code false} if the section isn't loaded, otherwise the result of {@link BlockOperations}.
	 */
	public static boolean setBlock(@Nonnull World world, int x, int y, int z, int id, @Nonnull BlockType blockType, int rotation, int filler, int settings) {
		Ref<ChunkStore> sectionRef = sectionRefAt(world, x, y, z);
		if (sectionRef == null) {
			return false;
		}
		// The section ref is looked up on every call. The returned boolean comes straight from
		// BlockOperations.
		return BlockOperations.setBlock(world.getChunkStore(), sectionRef, x, y, z, id, blockType, rotation, filler, settings);
	}

	/**
	 * Returns a copy of the block-component holder stored at the given world-space block coord, or {@code null} if there's no
	 * block-component there. Works whether the component is held inline in the section's holder map or split out into
	 * its own entity ref.
	 *
	 * @param world the world to query.
	 * @param x world-space X of the block.
	 * @param y world-space Y of the block.
	 * @param z world-space Z of the block.
	 */
	@Nullable
	public static Holder<ChunkStore> blockComponentHolderAt(@Nonnull World world, int x, int y, int z) {
		Ref<ChunkStore> sectionRef = sectionRefAt(world, x, y, z);
		if (sectionRef == null) {
			return null;
		}
		BlockComponentSection blockComponents = world.getChunkStore().getStore().getComponent(sectionRef, BlockComponentSection.getComponentType());
		if (blockComponents == null) {
			return null;
		}
		// This is the block's index within its section, built from world coordinates.
		int index = ChunkUtil.indexBlock(x, y, z);
		Ref<ChunkStore> blockRef = blockComponents.getBlockReference(index);
		// The split-out entity form is checked before the inline holder. Either way a detached
		// copy is returned, so edits to it don't reach the world until written back.
		if (blockRef != null) {
			return blockRef.getStore().copyEntity(blockRef);
		}
		Holder<ChunkStore> holder = blockComponents.getBlockHolder(index);
		return holder != null ? holder.clone() : null;
	}

	/**
	 * Resolves a {@link BlockModule.BlockStateInfo}'s compact {@code (sectionRef, index)} form back into concrete
	 * world-space {@code (x, y, z)} coordinates by combining the section coordinates with the local block index.
	 * Returns {@code null} if the section ref is no longer valid or has no {@link ChunkSection}.
	 * @param accessor the store accessor
	 */
	@Nullable
	public static Vector3i worldPosOf(@Nonnull ComponentAccessor<ChunkStore> accessor, @Nonnull BlockModule.BlockStateInfo blockStateInfo) {
		Ref<ChunkStore> sectionRef = blockStateInfo.getSectionRef();
		// An invalid ref means the section was unloaded or removed after the BlockStateInfo was
		// captured.
		if (!sectionRef.isValid()) {
			return null;
		}
		ChunkSection section = accessor.getComponent(sectionRef, ChunkSection.getComponentType());
		if (section == null) {
			return null;
		}
		int index = blockStateInfo.getIndex();
		// Each axis is the section coordinate combined with the local coordinate unpacked from the
		// index.
		return new Vector3i(ChunkUtil.worldCoordFromLocalCoord(section.getX(), ChunkUtil.xFromIndex(index)), ChunkUtil.worldCoordFromLocalCoord(section.getY(), ChunkUtil.yFromIndex(index)), ChunkUtil.worldCoordFromLocalCoord(section.getZ(), ChunkUtil.zFromIndex(index)));
	}
}
