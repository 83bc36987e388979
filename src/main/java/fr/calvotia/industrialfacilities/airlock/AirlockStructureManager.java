/*
 * Finds a flat rectangular airlock frame around a controller block. It tries three planes in a
 * fixed order (XY, then YZ, then XZ) and returns the first one that holds a valid rectangle, or
 * null. Within a plane, each of the two axes is tried as the width axis: contiguous frame blocks
 * on both sides of the controller give the width. Then every height from 3 to 25 is tried on both
 * sides. `validate` then checks the whole rectangle: all cells loaded, a border of frame blocks
 * with the controller at its own position, and an interior that is air, or also seals when
 * allowed.
 */
package fr.calvotia.industrialfacilities.airlock;

import fr.calvotia.industrialfacilities.block.AirlockControllerBlock;
import fr.calvotia.industrialfacilities.block.AirlockFrameBlock;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class AirlockStructureManager {
    /**
     * A side of 3 is the smallest that leaves a 1 by 1 interior; 25 is the largest side allowed.
     */
    public static final int MIN_SIZE = 3;
    public static final int MAX_SIZE = 25;

    private AirlockStructureManager() {}

    /**
     * `origin` is cell (0,0), axisA steps through columns and axisB through rows, and `plane` is
     * the label the door manager maps to a seal facing.
     */
    public record AirlockStructure(BlockPos origin, Direction axisA, Direction axisB,
                                   int width, int height, String plane) {
        public BlockPos getPosition(int column, int row) {
            return origin.relative(axisA, column).relative(axisB, row);
        }

        boolean isBorder(int column, int row) {
            return column == 0 || row == 0 || column == width - 1 || row == height - 1;
        }

        /**
         * For example, a width of 5 leaves an interior 3 cells wide.
         */
        public int getInteriorWidth() {
            return width - 2;
        }

        public int getInteriorHeight() {
            return height - 2;
        }
    }

    /**
     * Requires an empty interior, which is what the close path needs before it places seals.
     */
    public static AirlockStructure detect(Level level, BlockPos controllerPos) {
        return detect(level, controllerPos, false);
    }

    /** Detection that also accepts placed seals inside the frame. */
    public static AirlockStructure detectForStatus(Level level, BlockPos controllerPos) {
        return detect(level, controllerPos, true);
    }

    /**
     * Without a controller at the position, no plane is searched.
     */
    private static AirlockStructure detect(Level level, BlockPos controllerPos, boolean allowSeals) {
        if (!isController(level, controllerPos)) return null;
        AirlockStructure result = searchPlane(level, controllerPos,
                Direction.EAST, Direction.UP, "XY", allowSeals);
        if (result != null) return result;
        result = searchPlane(level, controllerPos,
                Direction.SOUTH, Direction.UP, "YZ", allowSeals);
        if (result != null) return result;
        return searchPlane(level, controllerPos,
                Direction.EAST, Direction.SOUTH, "XZ", allowSeals);
    }

    /**
     * Example: a controller with 2 frames to the west and 2 to the east, primary EAST, gives
     * backward 2, forward 2 and width 5, and `start` is 2 blocks west. Heights then grow from 3
     * along one side and then along the other. Smaller heights are tried first, so the shortest
     * rectangle that validates is returned. The controller always lies in row 0 of the candidate.
     */
    private static AirlockStructure searchPlane(Level level, BlockPos controllerPos,
                                                Direction axisA, Direction axisB, String plane, boolean allowSeals) {
        for (Direction primary : new Direction[]{axisA, axisB}) {
            Direction secondary = primary == axisA ? axisB : axisA;
            int backward = countFrames(level, controllerPos, primary.getOpposite());
            int forward = countFrames(level, controllerPos, primary);
            int width = backward + forward + 1;
            // A width out of range skips only this primary axis; the other axis of the plane is
            // still tried.
            if (width < MIN_SIZE || width > MAX_SIZE) continue;
            BlockPos start = controllerPos.relative(primary.getOpposite(), backward);
            for (Direction side : new Direction[]{secondary, secondary.getOpposite()}) {
                for (int height = MIN_SIZE; height <= MAX_SIZE; height++) {
                    AirlockStructure candidate = new AirlockStructure(
                            start, primary, side, width, height, plane);
                    if (validate(level, controllerPos, candidate, allowSeals)) return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Counts contiguous frame blocks starting one step away, and stops at the first cell that is
     * unloaded or not a frame. At most 24 are counted per direction, so the width can reach 49
     * before the range check rejects it.
     */
    private static int countFrames(Level level, BlockPos origin, Direction direction) {
        int count = 0;
        for (int step = 1; step < MAX_SIZE; step++) {
            BlockPos pos = origin.relative(direction, step);
            if (!level.hasChunkAt(pos) || !isFrame(level, pos)) break;
            count++;
        }
        return count;
    }

    /**
     * A border cell at the controller position must be a controller, and every other border cell
     * must be a frame, so a second controller on the border fails. The count of 1 confirms that
     * the controller position lies on this candidate's border.
     */
    private static boolean validate(Level level, BlockPos controllerPos,
                                    AirlockStructure structure, boolean allowSeals) {
        int controllerCount = 0;
        for (int column = 0; column < structure.width(); column++) {
            for (int row = 0; row < structure.height(); row++) {
                BlockPos pos = structure.getPosition(column, row);
                if (!level.hasChunkAt(pos)) return false;
                if (structure.isBorder(column, row)) {
                    if (pos.equals(controllerPos)) {
                        if (!isController(level, pos)) return false;
                        controllerCount++;
                    }
                    else if (!isFrame(level, pos)) return false;
                }
                else {
                    BlockState state = level.getBlockState(pos);
                    // Seals are accepted inside only when allowSeals is set, as in
                    // detectForStatus.
                    if (!state.isAir() && (!allowSeals
                            || !state.is(IndustrialFacilitiesModBlocks.AIRLOCK_SEAL.get()))) return false;
                }
            }
        }
        return controllerCount == 1;
    }

    /**
     * An instanceof test, so blocks of any subclass of AirlockFrameBlock count as frame.
     */
    private static boolean isFrame(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof AirlockFrameBlock;
    }

    private static boolean isController(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof AirlockControllerBlock;
    }
}
