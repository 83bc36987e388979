/*
 * Maps between world block positions and a door's own grid and box space. Each constant fixes
 * three mutually perpendicular unit directions: across for columns, up for rows and facing for
 * depth. Grid cells go out to the world through at and bounds and come back through column and
 * row. worldBox and localBox convert boxes both ways about the centre of the origin block, and
 * because the three directions of every constant are perpendicular unit vectors, the projection in
 * localPoint exactly undoes worldPoint.
 */
package fr.calvotia.industrialfacilities.door;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public enum IndustrialDoorPlane {
    NORTH(Direction.NORTH, Direction.WEST, Direction.UP),
    SOUTH(Direction.SOUTH, Direction.EAST, Direction.UP),
    EAST(Direction.EAST, Direction.NORTH, Direction.UP),
    WEST(Direction.WEST, Direction.SOUTH, Direction.UP),
    UP(Direction.UP, Direction.EAST, Direction.NORTH),
    DOWN(Direction.DOWN, Direction.EAST, Direction.SOUTH),
    UP_ROTATED(Direction.UP, Direction.NORTH, Direction.WEST),
    DOWN_ROTATED(Direction.DOWN, Direction.SOUTH, Direction.WEST);

    private final Direction facing;
    private final Direction across;
    private final Direction up;

    IndustrialDoorPlane(Direction facing, Direction across, Direction up) {
        this.facing = facing;
        this.across = across;
        this.up = up;
    }

    public static IndustrialDoorPlane of(Direction facing) {
        return of(facing, false);
    }

    /**
     * Only vertical facings have a rotated variant; for the four horizontal facings the flag has
     * no effect.
     */
    public static IndustrialDoorPlane of(Direction facing, boolean rotated) {
        return switch (facing) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            case UP -> rotated ? UP_ROTATED : UP;
            case DOWN -> rotated ? DOWN_ROTATED : DOWN;
        };
    }

    public Direction facing() {
        return facing;
    }

    public Direction across() {
        return across;
    }

    public Direction up() {
        return up;
    }

    public boolean rotated() {
        return this == UP_ROTATED || this == DOWN_ROTATED;
    }

    public BlockPos at(BlockPos origin, int column, int row) {
        // Example: for NORTH, across is WEST, so column 2, row 3 from (10, 64, 10) lands at (8,
        // 67, 10).
        return origin.relative(across, column).relative(up, row);
    }

    public AABB bounds(BlockPos origin, int width, int height) {
        // Covers the origin block and the far corner block at (width - 1, height - 1), so a 1 by 1
        // door gives just the origin block.
        return new AABB(origin).minmax(new AABB(at(origin, width - 1, height - 1)));
    }

    public int column(BlockPos origin, BlockPos pos) {
        return offset(origin, pos, across);
    }

    public int row(BlockPos origin, BlockPos pos) {
        return offset(origin, pos, up);
    }

    public static int offset(BlockPos origin, BlockPos pos, Direction axis) {
        // Dot product of the offset from origin with the axis step. With across WEST, a position
        // three blocks west gives (-3)(-1) = 3, so this inverts at for positions in the plane.
        return (pos.getX() - origin.getX()) * axis.getStepX()
                + (pos.getY() - origin.getY()) * axis.getStepY()
                + (pos.getZ() - origin.getZ()) * axis.getStepZ();
    }

    /**
     * Maps a box given in panel-space (column / row / facing depth) to world coordinates,
     * rotating around the centre of the origin block.
     */
    public AABB worldBox(BlockPos origin, AABB box) {
        return new AABB(
                worldPoint(origin, box.minX, box.minY, box.minZ),
                worldPoint(origin, box.maxX, box.maxY, box.maxZ));
    }

    public AABB localBox(BlockPos origin, AABB box) {
        return new AABB(
                localPoint(origin, box.minX, box.minY, box.minZ),
                localPoint(origin, box.maxX, box.maxY, box.maxZ));
    }

    private Vec3 worldPoint(BlockPos origin, double x, double y, double z) {
        // Centres the local point so the turn happens about the block centre. For NORTH at origin
        // zero, local (0,0,0) goes to (1,0,1) and (1,1,1) goes to (0,1,0); the AABB constructor
        // reorders the corners, so the unit box maps back onto the block.
        x -= 0.5;
        y -= 0.5;
        z -= 0.5;
        return new Vec3(
                origin.getX() + 0.5 + across.getStepX() * x + up.getStepX() * y + facing.getStepX() * z,
                origin.getY() + 0.5 + across.getStepY() * x + up.getStepY() * y + facing.getStepY() * z,
                origin.getZ() + 0.5 + across.getStepZ() * x + up.getStepZ() * y + facing.getStepZ() * z);
    }

    private Vec3 localPoint(BlockPos origin, double x, double y, double z) {
        // Subtracts the block centre before projecting, then adds 0.5 back so local coordinates
        // start at the block corner again.
        x -= origin.getX() + 0.5;
        y -= origin.getY() + 0.5;
        z -= origin.getZ() + 0.5;
        return new Vec3(
                project(x, y, z, across) + 0.5,
                project(x, y, z, up) + 0.5,
                project(x, y, z, facing) + 0.5);
    }

    private static double project(double x, double y, double z, Direction axis) {
        return x * axis.getStepX() + y * axis.getStepY() + z * axis.getStepZ();
    }
}
