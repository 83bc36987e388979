// Stand-in for Minecraft's Mirror, written for this project from the way the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    /** No change. */
    NONE,
    /** Flips north and south. */
    LEFT_RIGHT,
    /** Flips east and west. */
    FRONT_BACK;

    /** Mirrors an index out of positions steps (0 = south, a quarter = west). */
    public int mirror(int rotation, int positions) {
        return switch (this) {
            case LEFT_RIGHT -> Math.floorMod(positions / 2 - rotation, positions);
            case FRONT_BACK -> Math.floorMod(positions - rotation, positions);
            default -> rotation;
        };
    }

    /** The rotation that mirrors a facing of this direction. */
    public Rotation getRotation(Direction d) {
        Direction.Axis axis = d.getAxis();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
