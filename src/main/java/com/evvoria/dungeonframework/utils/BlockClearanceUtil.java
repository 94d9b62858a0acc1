package com.evvoria.dungeonframework.utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * World <--> physics collision helpers:
 *
 * <ul>
 *   <li>{@link #isSolid(BlockType)} — does a block type have solid collision.</li>
 *   <li>{@link #isPositionEmpty(World, double, double, double)} — is the block at a world-space position of empty
 *       material.</li>
 *   <li>{@link #isAabbObstructed(World, double, double, double, double, double)} — does an axis-aligned bounding box
 *       overlap any solid block, with a small edge epsilon so feet standing on a floor don't count as a collision.</li>
 *   <li>{@link #findClearPositionAbove} — given a desired spawn position, return it if free, otherwise search upward
 *       up to {@code maxLiftBlocks} for the first free block.</li>
 * </ul>
 */
@SuppressWarnings("removal")
public final class BlockClearanceUtil {

	private BlockClearanceUtil() {
	}

	/**
	 * Returns {@code true} iff {@code blockType} has solid material.
	 *
	 * @param blockType the block type; may be {@code null}.
	 */
	public static boolean isSolid(@Nullable BlockType blockType) {
		// Null counts as not solid.
		return blockType != null && blockType.getMaterial() == BlockMaterial.Solid;
	}

	/**
	 * Returns {@code true} iff the block at this world-space position is loaded and has empty material.
	 *
	 * @param world the world to query.
	 * @param x world-space X.
	 * @param y world-space Y.
	 * @param z world-space Z.
	 */
	public static boolean isPositionEmpty(@Nonnull World world, double x, double y, double z) {
		// Floor rather than an int cast, so negative coordinates map to the right block: -0.5
		// gives block -1, not 0.
		int bx = MathUtil.floor(x);
		int by = MathUtil.floor(y);
		int bz = MathUtil.floor(z);
		BlockType blockType = BlockSectionUtil.getBlockType(world, bx, by, bz);
		// An unloaded position returns null here and counts as not empty.
		return blockType != null && blockType.getMaterial() == BlockMaterial.Empty;
	}

	/**
	 * Vector3d overload of {@link #isPositionEmpty(World, double, double, double)}.
	 */
	public static boolean isPositionEmpty(@Nonnull World world, @Nonnull Vector3d position) {
		return isPositionEmpty(world, position.x, position.y, position.z);
	}

	/**
	 * Returns {@code true} iff the axis-aligned bounding box centered on world-space {@code (cx, cy, cz)} with horizontal
	 * radius {@code halfWidth} and total height {@code height} overlaps any solid block or an unloaded section. Uses a
	 * small epsilon (0.001) so the boundary is "open" on every face: standing on a floor block whose top plane equals
	 * {@code cy} doesn't count as a collision, but any geometric overlap of more than the epsilon does.
	 *
	 * @param world the world to query.
	 * @param cx world-space X of the AABB center.
	 * @param cy world-space Y of the AABB min Y (the base of the box).
	 * @param cz world-space Z of the AABB center.
	 * @param halfWidth radius in the X/Z plane (so the box spans {@code cx ± halfWidth} on each axis).
	 * @param height total height of the box (so the box spans {@code cy .. cy+height} on the Y axis).
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAabbObstructed(@Nonnull World world, double cx, double cy, double cz, double halfWidth, double height) {
		// EPSILON pulls every face 0.001 inward, so a face exactly on a block boundary doesn't
		// floor into the neighbour. At cy=64.0 and height 1.8 the Y span is 64.001..65.799, so
		// rows 64 and 65 are checked and the floor row 63 isn't. At cx=10.5 and halfWidth 0.5 the
		// X span is 10.001..10.999, so only column 10 is checked.
		final double EPSILON = 0.001;
		double minX = cx - halfWidth + EPSILON, maxX = cx + halfWidth - EPSILON;
		double minY = cy + EPSILON, maxY = cy + height - EPSILON;
		double minZ = cz - halfWidth + EPSILON, maxZ = cz + halfWidth - EPSILON;

		int bMinX = MathUtil.floor(minX), bMaxX = MathUtil.floor(maxX);
		int bMinY = MathUtil.floor(minY), bMaxY = MathUtil.floor(maxY);
		int bMinZ = MathUtil.floor(minZ), bMaxZ = MathUtil.floor(maxZ);

		// Section caching across the AABB iteration — adjacent blocks usually share a section.
		int lastSx = Integer.MIN_VALUE, lastSy = Integer.MIN_VALUE, lastSz = Integer.MIN_VALUE;
		BlockSection lastSection = null;
		for (int bx = bMinX; bx <= bMaxX; bx++) {
			for (int bz = bMinZ; bz <= bMaxZ; bz++) {
				for (int by = bMinY; by <= bMaxY; by++) {
					int sx = ChunkUtil.chunkCoordinate(bx);
					int sy = ChunkUtil.chunkCoordinate(by);
					int sz = ChunkUtil.chunkCoordinate(bz);
					if (sx != lastSx || sy != lastSy || sz != lastSz) {
						lastSection = BlockSectionUtil.sectionAt(world, bx, by, bz);
						lastSx = sx;
						lastSy = sy;
						lastSz = sz;
					}
					// A null section stays cached for the rest of that section, so any unloaded
					// section the box touches makes the result true at its first block.
					if (lastSection == null) {
						return true; // unloaded section inside the AABB counts as obstructed
					}
					BlockType bt = BlockType.getAssetMap().getAsset(lastSection.get(bx, by, bz));
					if (isSolid(bt)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns {@code desired} if the block at that position is empty; otherwise walks upward up to {@code maxLiftBlocks}
	 * looking for the first empty block and returns that position instead. Returns {@code fallback} if even the lifted
	 * search yields nothing.
	 *
	 * @param world the world to query.
	 * @param desired preferred spawn position.
	 * @param fallback position to return if no empty block can be found within {@code maxLiftBlocks}.
	 * @param maxLiftBlocks number of upward search steps.
	 */
	@Nonnull
	public static Vector3d findClearPositionAbove(@Nonnull World world, @Nonnull Vector3d desired, @Nonnull Vector3d fallback, int maxLiftBlocks) {
		// Only the single block containing the position is tested, not the space above it. On
		// success the caller's own instance is returned.
		if (isPositionEmpty(world, desired)) {
			return desired;
		}
		// If maxLiftBlocks is 0 or negative, only the desired position is tried. Lifts keep x, z
		// and the fractional part of y.
		for (int lift = 1; lift <= maxLiftBlocks; lift++) {
			Vector3d candidate = new Vector3d(desired.x, desired.y + lift, desired.z);
			if (isPositionEmpty(world, candidate)) {
				return candidate;
			}
		}
		return fallback;
	}
}
