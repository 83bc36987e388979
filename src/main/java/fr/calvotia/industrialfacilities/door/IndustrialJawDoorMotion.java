/*
 * Splits a jaw door's span into span + 1 equal teeth that slide along the other axis. Neighbouring
 * teeth move in opposite directions, each going a full travel distance at progress 1. layout reads
 * the door size and the controller's place in the plane to choose the span axis and which way each
 * tooth opens. The resulting Layout builds per-cell collision shapes and tests entity boxes for
 * clearance, using the same tooth bounds and offsets for both.
 */
package fr.calvotia.industrialfacilities.door;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class IndustrialJawDoorMotion {
    public static final double BACK = 11.0 / 32.0;
    public static final double FRONT = 21.0 / 32.0;

    public static int teeth(int width) {
        return width + 1;
    }

    public static double column(int width, int index) {
        // Example: width 3 gives 4 teeth bounded at 0, 0.75, 1.5, 2.25 and 3.
        return width * (double) index / teeth(width);
    }

    public static Layout layout(IndustrialDoorEntity door, IndustrialDoorPlane plane) {
        var origin = door.doorOrigin();
        var controller = door.getBlockPos();
        int column = plane.column(origin, controller);
        int row = plane.row(origin, controller);
        int width = door.size - 2;
        int height = door.height() - 2;
        // A controller strictly between the first and last row makes the teeth split the height
        // and slide across the width; otherwise they split the width and slide vertically.
        boolean sideways = row > 0 && row < door.height() - 1;
        int span = sideways ? height : width;
        int travel = sideways ? width : height;
        // Maps the controller's cell, taken one cell in and at its centre, to a tooth. Example:
        // span 3 and coordinate 2 give 1.5 × 4 / 3 = 2, so tooth 2.
        int controllerTooth = Math.clamp((int) Math.floor(((sideways ? row : column) - 0.5)
                * teeth(span) / span), 0, teeth(span) - 1);
        boolean towardsPositive = sideways ? column == 0 : row == door.height() - 1;
        // Makes the controller's tooth open towards the positive side exactly when towardsPositive
        // holds, with the other teeth alternating from it.
        return new Layout(span, travel, sideways, towardsPositive == ((controllerTooth & 1) == 0));
    }

    public record Layout(int span, int travel, boolean sideways, boolean evenPositive) {
        public int toothCount() {
            return teeth(span);
        }

        public double start(int tooth) {
            return column(span, tooth);
        }

        public boolean opensPositive(int tooth) {
            return ((tooth & 1) == 0) == evenPositive;
        }

        public double offset(int tooth, double progress) {
            return (opensPositive(tooth) ? travel : -travel) * progress;
        }

        public VoxelShape collision(double progress, IndustrialDoorPlane plane, int column, int row) {
            int spanCell = sideways ? row : column;
            // When sideways, the travel index counts from the far column, matching the mirrored x
            // used in panel and isClear.
            int travelCell = sideways ? travel - 1 - column : row;
            if (progress >= 1 || spanCell < 0 || travelCell < 0
                    || spanCell >= span || travelCell >= travel) {
                return Shapes.empty();
            }
            if (progress <= 0) return panel(plane, 0, 0, 1, 1);

            VoxelShape shape = Shapes.empty();
            for (int tooth = 0; tooth < toothCount(); tooth++) {
                double u0 = Math.max(0, start(tooth) - spanCell);
                double u1 = Math.min(1, start(tooth + 1) - spanCell);
                if (u0 >= u1) continue;
                // A tooth covers travel from offset to travel + offset; this shifts that range
                // into the cell and clips it to 0..1. Example: travel 3, progress 0.5, positive
                // tooth: cell 0 is empty, cell 1 is solid from 0.5 up, and cell 2 is fully solid.
                double shift = offset(tooth, progress) - travelCell;
                double v0 = Math.max(0, shift);
                double v1 = Math.min(1, travel + shift);
                if (v0 < v1) shape = Shapes.or(shape, panel(plane, u0, v0, u1, v1));
            }
            return shape;
        }

        public boolean isClear(double progress, AABB entity) {
            // There is no early return at progress 0: offsets are then zero, so any box
            // overlapping a tooth's span is blocked.
            if (progress >= 1) return true;
            double spanMin = sideways ? entity.minY : entity.minX;
            double spanMax = sideways ? entity.maxY : entity.maxX;
            double travelMin = sideways ? travel - entity.maxX : entity.minY;
            double travelMax = sideways ? travel - entity.minX : entity.maxY;
            for (int tooth = 0; tooth < toothCount(); tooth++) {
                if (spanMax <= start(tooth) || spanMin >= start(tooth + 1)) continue;
                double shift = offset(tooth, progress);
                // Tests the tooth's travel range, clipped to 0..travel, for overlap with the
                // entity.
                if (travelMin < Math.min(travel, travel + shift)
                        && travelMax > Math.max(0, shift)) return false;
            }
            return true;
        }

        private VoxelShape panel(IndustrialDoorPlane plane, double u0, double v0, double u1, double v1) {
            // Sideways boxes put the span along y and the travel along a mirrored x before the
            // plane turns them into block-relative world space.
            var localPanel = sideways
                    ? new AABB(1 - v1, u0, BACK, 1 - v0, u1, FRONT)
                    : new AABB(u0, v0, BACK, u1, v1, FRONT);
            return Shapes.create(plane.worldBox(BlockPos.ZERO, localPanel));
        }
    }

    public static AABB slab(int width, int height) {
        return new AABB(0, 0, BACK, width, height, FRONT);
    }

    private IndustrialJawDoorMotion() {}
}
