/*
 * Finds and describes a flat rectangle of matching luminous panel blocks. find flood-fills from
 * one block across neighbours of the same block, facing and ceiling value. It tracks the bounding
 * box along the panel's right and up axes and records the corner with the smallest column and row
 * as origin. The result is valid only for a gap-free rectangle of at most 7 by 3. column, row and
 * edges place members inside that rectangle; refresh writes the edge masks into block states and
 * strips frequency registrations from members other than a valid panel's origin; controller
 * returns the block entity at origin.
 */
package fr.calvotia.industrialfacilities.panel;

import fr.calvotia.industrialfacilities.block.LuminousPanelBlock;
import fr.calvotia.industrialfacilities.block.LuminousPanelSurfaceBlock;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * blocks lists members in discovery order, beginning with the start block; an invalid structure
 * still keeps what the search reached.
 */
public record PanelStructure(BlockPos origin, Direction facing, Direction right, Direction up,
                             int width, int height, List<BlockPos> blocks, boolean valid) {
    public static final int MAX_WIDTH = 7;
    public static final int MAX_HEIGHT = 3;

    /**
     * Offset of pos from origin along right; for a member of a valid panel it runs from 0 to width
     * - 1, e.g. origin column 3 and pos column 5 give 2.
     */
    public int column(BlockPos pos) {
        return coordinate(pos, right) - coordinate(origin, right);
    }

    /**
     * Same as column but along up, so row 0 is the bottom row.
     */
    public int row(BlockPos pos) {
        return coordinate(pos, up) - coordinate(origin, up);
    }

    /**
     * Bit flags combined by edges; one block can carry several, e.g. every block of a one-row
     * panel gets both TOP_EDGE and BOTTOM_EDGE.
     */
    private static final int TOP_EDGE = 1, BOTTOM_EDGE = 2, LEFT_EDGE = 4, RIGHT_EDGE = 8;

    public static Direction[] directions(Direction facing) {
        // In-plane neighbours of a panel on a vertical face: the two vertical steps plus the two
        // horizontal directions perpendicular to facing.
        return new Direction[]{Direction.UP, Direction.DOWN, facing.getClockWise(), facing.getCounterClockWise()};
    }

    public static Direction[] directions(BlockState state) {
        return PanelBasis.of(state).neighbors();
    }

    /**
     * Signed position along an axis as the dot product of pos with the axis step vector, so a
     * negative axis such as WEST yields -x; callers subtract two of these to get offsets.
     */
    public static int coordinate(BlockPos pos, Direction axis) {
        return pos.getX() * axis.getStepX() + pos.getY() * axis.getStepY()
                + pos.getZ() * axis.getStepZ();
    }

    public static boolean matches(Level level, BlockPos pos, Direction facing) {
        // hasChunkAt is checked first so unloaded neighbours count as non-matching instead of
        // being read.
        return level.hasChunkAt(pos) && level.getBlockState(pos).getBlock() instanceof LuminousPanelBlock
                && level.getBlockState(pos).getValue(LuminousPanelBlock.FACING) == facing;
    }

    /**
     * Stricter match used by the flood fill: same block as template and, for surface blocks, the
     * same CEILING value, so different panel kinds or floor and ceiling panels never join one
     * structure.
     */
    public static boolean matches(Level level, BlockPos pos, BlockState template) {
        if (!matches(level, pos, template.getValue(LuminousPanelBlock.FACING))) {
            return false;
        }
        BlockState candidate = level.getBlockState(pos);
        if (!candidate.is(template.getBlock())) {
            return false;
        }
        return !(template.getBlock() instanceof LuminousPanelSurfaceBlock)
                || candidate.getValue(LuminousPanelSurfaceBlock.CEILING) == template.getValue(LuminousPanelSurfaceBlock.CEILING);
    }

    public static PanelStructure find(Level level, BlockPos start) {
        BlockState state = level.getBlockState(start);
        if (!(state.getBlock() instanceof LuminousPanelBlock)) {
            // A non-panel start yields an invalid 1x1 placeholder with no blocks and fixed default
            // directions.
            return new PanelStructure(start, Direction.NORTH, Direction.WEST,
                    Direction.UP, 1, 1, List.of(), false);
        }
        PanelBasis basis = PanelBasis.of(state);
        Direction right = basis.right(), up = basis.up();
        BlockPos first = start.immutable();
        Set<BlockPos> seen = new LinkedHashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        seen.add(first);
        pending.add(first);
        // Bounds start at the start block's coordinates and widen as each block is dequeued.
        int startColumn = coordinate(start, right), startRow = coordinate(start, up);
        int left = startColumn, rightmost = startColumn, bottom = startRow, top = startRow;
        boolean overflow = false;
        Direction[] neighbors = basis.neighbors();
        // Breadth-first search that stops as soon as overflow is set, leaving the queue and bounds
        // partial; overflow alone already makes the result invalid.
        while (!pending.isEmpty() && !overflow) {
            BlockPos pos = pending.remove();
            int column = coordinate(pos, right);
            int row = coordinate(pos, up);
            left = Math.min(left, column);
            rightmost = Math.max(rightmost, column);
            bottom = Math.min(bottom, row);
            top = Math.max(top, row);
            for (Direction direction : neighbors) {
                BlockPos neighbor = pos.relative(direction);
                // Neighbours already in seen are skipped so each block is counted once.
                if (!matches(level, neighbor, state) || seen.contains(neighbor)) {
                    continue;
                }
                // One more block than a full 7x3 panel means the shape is too large.
                if (seen.size() == MAX_WIDTH * MAX_HEIGHT) {
                    overflow = true;
                    break;
                }
                seen.add(neighbor);
                pending.add(neighbor);
            }
        }
        int width = rightmost - left + 1;
        int height = top - bottom + 1;
        // Example: start column 5 with left 3 and start row 1 with bottom 0 moves two steps
        // against right and one step against up.
        BlockPos origin = start.relative(right, left - startColumn)
                .relative(up, bottom - startRow);
        // The count check rejects holes and non-rectangular shapes: an L of three blocks has a 2x2
        // box of area 4.
        boolean valid = !overflow && width <= MAX_WIDTH && height <= MAX_HEIGHT
                && seen.size() == width * height;
        return new PanelStructure(origin, basis.normal(), right, up, width, height, List.copyOf(seen), valid);
    }

    public int edges(BlockPos pos) {
        if (!valid) {
            // An invalid group returns all four bits, so each block shows a full border as if it
            // stood alone.
            return TOP_EDGE | BOTTOM_EDGE | LEFT_EDGE | RIGHT_EDGE;
        }
        int row = row(pos);
        int column = column(pos);
        // Example: in a valid 3x2 panel, the block at column 0, row 1 gets TOP_EDGE | LEFT_EDGE =
        // 5.
        return (row == height - 1 ? TOP_EDGE : 0)
                | (row == 0 ? BOTTOM_EDGE : 0)
                | (column == 0 ? LEFT_EDGE : 0)
                | (column == width - 1 ? RIGHT_EDGE : 0);
    }

    // Re-reads the whole connected structure and updates the edge state of every member.
    public static void refresh(Level level, BlockPos pos) {
        // Recomputed from scratch on every call; when the search overflowed, only the blocks
        // reached before it stopped are updated.
        PanelStructure group = find(level, pos);
        for (BlockPos member : group.blocks) {
            if (level instanceof ServerLevel server && (!group.valid || !member.equals(group.origin))
                    && level.getBlockEntity(member) instanceof PanelBlockEntity panel) {
                // Only the controller of a valid panel keeps its frequency registration.
                FrequencyNetwork.remove(server, panel.automationInstanceId, member);
            }
            BlockState state = level.getBlockState(member);
            int edgeMask = group.edges(member);
            // Writes only on change, using flag 3 so neighbours are notified and clients receive
            // the new state.
            if (state.getValue(LuminousPanelBlock.EDGES) != edgeMask) {
                level.setBlock(member, state.setValue(LuminousPanelBlock.EDGES, edgeMask), 3);
            }
        }
    }

    public PanelBlockEntity controller(Level level) {
        // Null when origin holds no PanelBlockEntity, so callers must check the result.
        return level.getBlockEntity(origin) instanceof PanelBlockEntity entity ? entity : null;
    }
}
