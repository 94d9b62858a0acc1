/*
 * Reports what a world cell holds and, when its block's hitbox spans several cells, what occupies
 * each cell of that hitbox. execute resolves the target position and waits on an async
 * chunk-section lookup. It then runs dumpHitbox on the world's executor, which reads block id,
 * filler and rotation from BlockSectionUtil sections. If the cell is a filler, dumpHitbox moves
 * back to the canonical cell and walks the rotated bounding box around it. Every line of output
 * goes through send, so the player and the server log see the same text.
 */
package com.zalvitra.majordungeons.command;

import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.arguments.types.RelativeIntPosition;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Dumps the BlockType, chunk-stored block state, and
 * {@link BlockBoundingBoxes} asset for the targeted cell, plus a line per cell
 * in the hitbox bounding box (canonical + filler) showing what physically
 * exists around {@code (x, y, z)}. Stops short of any player-state mutation.
 */
public final class BlockInspectCommand extends AbstractWorldCommand {

    /**
     * Receives a copy of every line that send delivers, so each inspection also shows up in the
     * server log at INFO.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Accepts absolute or "~"-relative coordinates. These are resolved against the sender through
     * the store in execute.
     */
    private final RequiredArg<RelativeIntPosition> coordsArg = withRequiredArg(
            "x y z", "Block position to inspect (use ~ for relative)",
            ArgTypes.RELATIVE_BLOCK_POSITION);

    public BlockInspectCommand() {
        super("block", "Dump the block at the given position plus its multi-block hitbox neighbourhood");
    }

    /**
     * Sends one unformatted line to the sender and logs the same text. The "%s" format keeps any
     * percent signs in the text from being read as format codes.
     */
    private static void send(@Nonnull CommandSender sender, @Nonnull String text) {
        sender.sendMessage(Message.raw(text));
        LOGGER.at(Level.INFO).log("%s", text);
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull World world, @Nonnull Store<EntityStore> store) {
        CommandSender sender = context.sender();
        RelativeIntPosition coords = context.get(this.coordsArg);
        // Relative parts are resolved here on the command's thread. The lambda below therefore
        // only captures plain ints.
        Vector3i blockPos = coords.getBlockPosition(context, store);
        int x = blockPos.x, y = blockPos.y, z = blockPos.z;

        // The callback runs only after the section-reference future completes, and the world is
        // its executor. dumpHitbox then looks up its sections again for the target and for every
        // hitbox cell.
        world.getChunkStore().getChunkSectionReferenceAtBlockAsync(x, y, z).thenAcceptAsync(ref -> {
            dumpHitbox(sender, world, x, y, z);
        }, world);
    }

    private static void dumpHitbox(@Nonnull CommandSender sender, @Nonnull World world, int x, int y, int z) {
        BlockSection canonicalSection = BlockSectionUtil.sectionAt(world, x, y, z);
        // A null section ends the dump after one message. The block id is never read in that case.
        if (canonicalSection == null) {
            send(sender, "[block-inspect] section unavailable at " + x + "," + y + "," + z);
            return;
        }
        int blockId = canonicalSection.get(x, y, z);
        BlockType blockType = BlockType.getAssetMap().getAsset(blockId);
        // An id with no BlockType asset is reported with its raw id and ends the dump.
        if (blockType == null) {
            send(sender, "[block-inspect] " + x + "," + y + "," + z + " has no block (id=" + blockId + ")");
            return;
        }
        int canonicalFiller = canonicalSection.getFiller(x, y, z);
        int canonicalRot = canonicalSection.getRotationIndex(x, y, z);
        int hitboxTypeIndex = blockType.getHitboxTypeIndex();
        BlockBoundingBoxes hitbox = BlockBoundingBoxes.getAssetMap().getAsset(hitboxTypeIndex);

        send(sender, "[block-inspect] @(" + x + "," + y + "," + z + ") block=" + blockType.getId()
                + " hitboxType=" + blockType.getHitboxType()
                + " interactionHitboxType=" + blockType.getInteractionHitboxType()
                + " protrudes=" + (hitbox != null && hitbox.protrudesUnitBox())
                + " filler=" + canonicalFiller
                + " rotIdx=" + canonicalRot);

        // A missing BlockBoundingBoxes asset is treated the same as a hitbox that fits inside one
        // cell.
        if (hitbox == null || !hitbox.protrudesUnitBox()) {
            send(sender, "[block-inspect] single-cell hitbox, nothing more to inspect");
            return;
        }

        // The filler value packs this cell's offset from the canonical cell. Subtracting it gives
        // the canonical position. For the canonical cell itself the filler is 0, so the base
        // equals the target.
        int baseX = x - FillerBlockUtil.unpackX(canonicalFiller);
        int baseY = y - FillerBlockUtil.unpackY(canonicalFiller);
        int baseZ = z - FillerBlockUtil.unpackZ(canonicalFiller);
        if (canonicalFiller != 0) {
            send(sender, "[block-inspect] target was a FILLER, snapping to canonical @("
                    + baseX + "," + baseY + "," + baseZ + ")");
        }

        // The box is chosen by the canonical cell's rotation index. Its coordinates are offsets
        // from the base cell, not world positions.
        BlockBoundingBoxes.RotatedVariantBoxes rotated = hitbox.get(canonicalRot);
        Box bbox = rotated.getBoundingBox();
        // The casts truncate toward zero, and the checks below turn that into floor for the
        // minimums and ceiling for the maximums. Example: min.x -0.5 casts to 0, then is lowered
        // to -1. max.x 1.5 casts to 1, then is raised to 2.
        int minX = (int) bbox.min.x;
        int minY = (int) bbox.min.y;
        int minZ = (int) bbox.min.z;
        int maxX = (int) bbox.max.x;
        int maxY = (int) bbox.max.y;
        int maxZ = (int) bbox.max.z;
        if (minX - bbox.min.x > 0) minX--;
        if (minY - bbox.min.y > 0) minY--;
        if (minZ - bbox.min.z > 0) minZ--;
        if (bbox.max.x - maxX > 0) maxX++;
        if (bbox.max.y - maxY > 0) maxY++;
        if (bbox.max.z - maxZ > 0) maxZ++;

        send(sender, "[block-inspect] hitbox bbox(rotated)=("
                + minX + "," + minY + "," + minZ + ")..("
                + maxX + "," + maxY + "," + maxZ + ")");

        // totalCells counts every cell visited, including those whose section is unavailable.
        // presentCells counts only cells holding this same block id.
        int totalCells = 0;
        int presentCells = 0;
        // The upper bounds are exclusive, so a box rounded to (-1,0,0)..(2,2,1) visits 3×2×1 = 6
        // cells.
        for (int dx = minX; dx < maxX; dx++) {
            for (int dy = minY; dy < maxY; dy++) {
                for (int dz = minZ; dz < maxZ; dz++) {
                    int wx = baseX + dx;
                    int wy = baseY + dy;
                    int wz = baseZ + dz;
                    totalCells++;
                    BlockSection section = BlockSectionUtil.sectionAt(world, wx, wy, wz);
                    if (section == null) {
                        send(sender, "  (" + wx + "," + wy + "," + wz + ") off(" + dx + "," + dy + "," + dz + ") <section unavailable>");
                        continue;
                    }
                    int bId = section.get(wx, wy, wz);
                    BlockType bType = BlockType.getAssetMap().getAsset(bId);
                    int filler = section.getFiller(wx, wy, wz);
                    int rot = section.getRotationIndex(wx, wy, wz);
                    String tag;
                    // The order matters. Id 0 is AIR first. Then the block id decides: with filler
                    // 0 it is CANONICAL, otherwise FILLER with its unpacked offsets. Any other id
                    // is tagged OTHER, or "<missing>" when it has no asset.
                    if (bId == 0) tag = "AIR";
                    else if (bId == blockId && filler == 0) { tag = "CANONICAL"; presentCells++; }
                    else if (bId == blockId) { tag = "FILLER fx=" + FillerBlockUtil.unpackX(filler)
                            + " fy=" + FillerBlockUtil.unpackY(filler)
                            + " fz=" + FillerBlockUtil.unpackZ(filler); presentCells++; }
                    else tag = "OTHER " + (bType != null ? bType.getId() : "<missing>");
                    send(sender, "  (" + wx + "," + wy + "," + wz + ") off(" + dx + "," + dy + "," + dz + ")"
                            + " id=" + bId + " rot=" + rot + " filler=" + filler + " " + tag);
                }
            }
        }
        // A count below the total means some hitbox cells hold air, another block, or an
        // unavailable section.
        send(sender, "[block-inspect] " + presentCells + " / " + totalCells + " hitbox cells present"
                + " (canonical+fillers of " + blockType.getId() + ")");
    }
}
