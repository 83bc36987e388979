// Stand-in for Minecraft's Rotation, written for this project from the way the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** Quarter turns clockwise. */
    private int quarters() { return ordinal() == 3 ? 3 : ordinal(); }

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        for (int i = 0; i < quarters(); i++) d = d.getClockWise();
        return d;
    }

    /** Rotates an index out of positions steps (e.g. a 16-step rotation). */
    public int rotate(int rotation, int positions) {
        return Math.floorMod(rotation + quarters() * positions / 4, positions);
    }
}
