/*
 * Selections are built here only from text naming the chosen coordinates, range or layer, with no
 * scene bounds or world behind them.
 */
package net.createmod.ponder.api.scene;

// Stand-in for Ponder's SceneBuildingUtil, written for this project from the way the mod calls it.

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Helpers a storyboard chooses blocks and points with. */
public final class SceneBuildingUtil {
    private final SelectionUtil select = new SelectionUtil();
    private final VectorUtil vector = new VectorUtil();

    public SelectionUtil select() { return select; }
    public VectorUtil vector() { return vector; }

    public static final class SelectionUtil {
        public Selection position(BlockPos pos) { return position(pos.getX(), pos.getY(), pos.getZ()); }
        public Selection position(int x, int y, int z) { return new Selection(x + "," + y + "," + z); }
        public Selection fromTo(int x1, int y1, int z1, int x2, int y2, int z2) { return new Selection(x1 + "," + y1 + "," + z1 + ".." + x2 + "," + y2 + "," + z2); }
        public Selection layer(int y) { return new Selection("layer " + y); }
    }

    public static final class VectorUtil {
        public Vec3 centerOf(BlockPos pos) { return Vec3.atCenterOf(pos); }
        public Vec3 topOf(BlockPos pos) { return new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5); }
    }
}
