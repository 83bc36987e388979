/*
 * Models an iris door's opening as a regular octagon centred on a size by size panel, with
 * inradius size times the sine of a turn angle derived from progress. collision carves one grid
 * cell's solid shape out of that octagon in eighth-block horizontal slices. isClear tests whether
 * an entity box, widened to the eighth grid, lies wholly inside the octagon. Both get the octagon
 * from pivot and axes.
 */
package fr.calvotia.industrialfacilities.door;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class IndustrialIrisDoorMotion {
    public static final double BACK = 0.375;
    public static final double FRONT = 0.625;
    /** Number of horizontal slices per block used to approximate the aperture. */
    private static final int STEPS = 8;
    private static final double SQRT_2 = Math.sqrt(2.0);
    /** Below this progress the turn angle grows with progress / sqrt(2) instead of progress / (2 - progress). */
    private static final double MAX_PRE_DIAGONAL_PROGRESS = 2.0 - SQRT_2;
    private static final double EPSILON = 1.0e-8;

    private static double roundDown(double x) {
        // EPSILON lets values a hair off a grid line snap to that line instead of the next step.
        return Math.floor(x * STEPS + EPSILON) / STEPS;
    }

    private static double roundUp(double x) {
        return Math.ceil(x * STEPS - EPSILON) / STEPS;
    }

    /** Cosine and sine of the blade turn. */
    public record Pivot(double cos, double sin) {}

    private record Normal(double x, double y) {}

    public static Pivot pivot(double progress) {
        // Both formulas give a tangent of sqrt(2) - 1 at progress 2 - sqrt(2), so the angle is
        // continuous. At progress 1 the angle is 45 degrees and the inradius reaches size times
        // sqrt(2)/2, covering the whole square. Example: progress 0.5 gives a sine of exactly 1/3,
        // so a size 3 door has inradius 1.
        var angle = Math.atan(progress <= MAX_PRE_DIAGONAL_PROGRESS ? progress / SQRT_2 : progress / (2.0 - progress));
        return new Pivot(Math.cos(angle), Math.sin(angle));
    }

    private static Normal[] axes(Pivot pivot) {
        var cos = pivot.cos();
        var sin = pivot.sin();
        // Four unit normals 45 degrees apart, each turned by minus the pivot angle; absolute
        // projections against them give the octagon's eight sides. For angles from 0 to 45 degrees
        // every x component is non-negative, which the extent sums rely on.
        var uv = (cos + sin) / SQRT_2;
        var vv = (cos - sin) / SQRT_2;
        return new Normal[]{
                new Normal(cos, -sin),
                new Normal(uv, vv),
                new Normal(sin, cos),
                new Normal(vv, -uv)
        };
    }

    public static AABB slab(int size) {
        return new AABB(0, 0, BACK, size, size, FRONT);
    }

    public static VoxelShape collision(int size, double progress, Direction facing, int column, int row) {
        if (progress >= 1.0 || column < 0 || row < 0 || column >= size || row >= size) {
            return Shapes.empty();
        }
        if (progress <= 0.0) {
            return strip(facing, 0, 0, 1, 1);
        }

        double center = size * 0.5;
        var pivot = pivot(progress);
        double span = size * pivot.sin();
        var axes = axes(pivot);
        boolean clear = true;
        for (Normal axis : axes) {
            // Projects the cell centre, relative to the door centre, onto the normal, with extent
            // as the cell's half-width along it. A cell wholly outside any side is fully solid,
            // and a cell inside every side is empty.
            double projected = Math.abs(axis.x() * (column + 0.5 - center) + axis.y() * (row + 0.5 - center));
            double extent = (axis.x() + Math.abs(axis.y())) * 0.5;
            if (projected - extent >= span) return strip(facing, 0, 0, 1, 1);
            clear &= projected + extent <= span + EPSILON;
        }
        if (clear) return Shapes.empty();

        VoxelShape shape = Shapes.empty();
        for (int v = 0; v < STEPS; v++) {
            double y0 = v / (double) STEPS;
            double y1 = (v + 1) / (double) STEPS;

            double xMin = 0;
            double xMax = 1;
            for (Normal axis : axes) {
                double d0 = axis.y() * (row + y0 - center);
                double d1 = axis.y() * (row + y1 - center);
                double min = Math.min(d0, d1);
                double max = Math.max(d0, d1);
                // A normal with no x part gives a side that depends only on y. A slice crossing
                // that side is wholly solid; otherwise the side puts no limit on x.
                if (axis.x() <= EPSILON) {
                    if (min < -span - EPSILON || max > span + EPSILON) {
                        xMax = xMin;
                        break;
                    }
                    continue;
                }

                double offset = center - column;
                // Solves the side inequality for x using the slice's worst y. The opening is
                // rounded inward to the eighth grid, so the solid strips cover every point outside
                // the octagon.
                xMin = Math.max(xMin, roundUp((-span - min) / axis.x() + offset));
                xMax = Math.min(xMax, roundDown((span - max) / axis.x() + offset));
            }
            // When the slice has no opening it is wholly solid; otherwise strips fill the parts
            // left and right of the opening.
            if (xMin >= xMax) {
                shape = Shapes.or(shape, strip(facing, 0, y0, 1, y1));
            } else {
                if (xMin > 0) shape = Shapes.or(shape, strip(facing, 0, y0, xMin, y1));
                if (xMax < 1) shape = Shapes.or(shape, strip(facing, xMax, y0, 1, y1));
            }
        }
        return shape;
    }

    private static VoxelShape strip(Direction facing, double u0, double v0, double u1, double v1) {
        // Uses the non-rotated plane at BlockPos.ZERO, so the shape is relative to the cell's own
        // block.
        return Shapes.create(IndustrialDoorPlane.of(facing).worldBox(
                BlockPos.ZERO, new AABB(u0, v0, BACK, u1, v1, FRONT)));
    }

    public static boolean isClear(int size, double progress, AABB localEntity) {
        if (progress >= 1.0) return true;
        if (progress <= 0.0) return false;

        var pivot = pivot(progress);
        double span = size * pivot.sin();
        // Widens the entity box outward to the eighth grid and clips it to the panel.
        double u0 = Math.max(0.0, roundDown(localEntity.minX));
        double u1 = Math.min(size, roundUp(localEntity.maxX));
        double v0 = Math.max(0.0, roundDown(localEntity.minY));
        double v1 = Math.min(size, roundUp(localEntity.maxY));
        double cu = (u0 + u1 - size) * 0.5;
        double cv = (v0 + v1 - size) * 0.5;
        double hu = (u1 - u0) * 0.5;
        double hv = (v1 - v0) * 0.5;

        for (Normal axis : axes(pivot)) {
            double projected = Math.abs(axis.x() * cu + axis.y() * cv);
            double extent = axis.x() * hu + Math.abs(axis.y()) * hv;
            // The box is inside only if its centre projection plus its half-extent stays within
            // span on each normal. Example: size 3 at progress 0.5 has span 1, and the box
            // 1.125..1.875 by 0..2 gives 0.47 + 1.07 on the (sin, cos) normal, which exceeds 1.
            if (projected + extent > span + EPSILON) return false;
        }
        return true;
    }

    private IndustrialIrisDoorMotion() {}
}
