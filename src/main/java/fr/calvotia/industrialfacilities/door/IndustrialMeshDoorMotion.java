package fr.calvotia.industrialfacilities.door;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Geometry of a mesh door's two panels and its hazard-stripe beam as they rise with the door's progress.
 */
public final class IndustrialMeshDoorMotion {
    /// Height of the hazard-stripe beam.
    public static final double HAZARD_HEIGHT = 3.0 / 16.0;
    /**
     * Panels are 2/16 thick, and the hazard beam is twice that, 4/16.
     */
    private static final double HALF_THICKNESS = 1.0 / 16.0;

    /**
     * A panel spanning {@code start} to {@code end}, moved up by {@code rise}.
     *
     * @param start bottom of the panel before rising, in block units
     * @param end top of the panel before rising, in block units
     * @param rise current upward travel
     * @param depth distance of the panel's centre from the block face
     * @param halfThickness half the panel thickness
     */
    public record Panel(double start, double end, double rise, double depth, double halfThickness) {
        public double bottom() {
            return start + rise;
        }

        public double nearDepth() {
            return depth - halfThickness;
        }

        public double farDepth() {
            return depth + halfThickness;
        }

        /** Extends this panel's top up to the top of {@code trailing}, covering the space moved through. */
        public Panel sweptFrom(Panel trailing) {
            // The new top is end + trailing.rise. For example, end 1, rise 0.5 and trailing rise
            // 0.8 give a top of 1.8, while the bottom stays at start + 0.5.
            return new Panel(start, end + (trailing.rise - rise), rise, depth, halfThickness);
        }

        /** The panel's current box clipped to {@code maxY}, or {@code null} when nothing of it is left. */
        @Nullable
        public AABB bounds(double width, double maxY, Direction facing) {
            double bottom = bottom();
            double top = Math.min(maxY, end + rise);
            if (bottom >= top) {
                return null;
            }

            // Depth counts from the facing side, so negative facings mirror it: 0.4375 becomes
            // 0.5625.
            double centre = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? depth : 1.0 - depth;
            double near = centre - halfThickness;
            double far = centre + halfThickness;
            return facing.getAxis() == Direction.Axis.Z
                    ? new AABB(0.0, bottom, near, width, top, far)
                    : new AABB(near, bottom, 0.0, far, top, width);
        }
    }

    /**
     * Lower panel at 0.4375 and upper at 0.5625 meet at depth 0.5 without overlapping.
     */
    public static Panel lower(double height, double progress) {
        return new Panel(0.0, height / 2.0, height * progress, 0.4375, HALF_THICKNESS);
    }

    /**
     * The upper panel waits until the lower one has risen half the height. Height 2 at progress
     * 0.75 gives rises of 1.5 and 0.5.
     */
    public static Panel upper(double height, double progress) {
        double start = height / 2.0;
        return new Panel(start, height, Math.max(0.0, height * progress - start), 0.5625, HALF_THICKNESS);
    }

    /** A fixed-height stripe across the full face that rises with the lower panel. */
    public static Panel hazardBeam(Panel lower) {
        return new Panel(0.0, HAZARD_HEIGHT, lower.rise(), 0.5, 2.0 * HALF_THICKNESS);
    }

    private IndustrialMeshDoorMotion() {
    }
}
