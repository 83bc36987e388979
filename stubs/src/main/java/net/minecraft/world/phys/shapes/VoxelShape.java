// Stand-in for Minecraft's VoxelShape, written for this project from the way the mod calls it.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block-local shape kept as a union of boxes (coordinates in block units, 0..1 for a full cube). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB box : boxes) b = b.minmax(box);
        return b;
    }

    /** Drops empty boxes and boxes inside another one. */
    public VoxelShape optimize() {
        List<AABB> kept = new ArrayList<>();
        // Drops flat and enclosed boxes only; Minecraft's optimize rebuilds the shape, merging
        // overlapping or touching boxes.
        for (int i = 0; i < boxes.size(); i++) {
            AABB b = boxes.get(i);
            if (b.getXsize() <= 0 || b.getYsize() <= 0 || b.getZsize() <= 0) continue;
            boolean inside = false;
            for (int j = 0; j < boxes.size() && !inside; j++) {
                AABB o = boxes.get(j);
                inside = j != i && o.minX <= b.minX && o.minY <= b.minY && o.minZ <= b.minZ
                        && o.maxX >= b.maxX && o.maxY >= b.maxY && o.maxZ >= b.maxZ && (!o.equals(b) || j < i);
            }
            if (!inside) kept.add(b);
        }
        return new VoxelShape(kept);
    }

    /** The first hit of the segment from..to on this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 local = from.subtract(pos.getX(), pos.getY(), pos.getZ());
        for (AABB b : boxes) {
            // Tests from itself and hits there; Minecraft steps a thousandth along the segment
            // first and gives null for near-zero length.
            if (b.contains(local)) {
                Vec3 d = to.subtract(from);
                double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
                Direction face = ax >= ay && ax >= az ? (d.x > 0 ? Direction.WEST : Direction.EAST)
                        : ay >= az ? (d.y > 0 ? Direction.DOWN : Direction.UP) : (d.z > 0 ? Direction.NORTH : Direction.SOUTH);
                return new BlockHitResult(from, face, pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
