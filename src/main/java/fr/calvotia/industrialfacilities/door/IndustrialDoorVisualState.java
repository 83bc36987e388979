/*
 * Stateless rendering helpers: lamp colours and blinking, panel texture coordinates, and each
 * row's share of a rail band.
 */
package fr.calvotia.industrialfacilities.door;

public final class IndustrialDoorVisualState {
    public static final int RED = 0xFF1812;
    public static final int GREEN = 0x25FF36;
    public static final int ORANGE = 0xFF6000;
    public static final int OFF = 0;

    public static float panelV(double height, double originalY) {
        // Example: height 4 and originalY 1 give 0.75.
        return (float) ((height - originalY) / height);
    }

    public static boolean transitioning(float progress, boolean targetOpen) {
        return targetOpen ? progress < 1F : progress > 0F;
    }

    public static int lampColor(float progress, boolean targetOpen, long ticks) {
        return lampColor(progress, targetOpen ? 1F : 0F, ticks);
    }

    /** Blinks orange while moving, then shows green when open and red when closed. */
    public static int lampColor(float progress, float target, long ticks) {
        if (progress != target) {
            // Ten-tick cycle: ticks 0 to 4 show orange and 5 to 9 show nothing, and floorMod keeps
            // negative ticks in that cycle. Progress is compared exactly, so any value short of
            // the target counts as moving.
            return Math.floorMod(ticks, 10) < 5 ? ORANGE : OFF;
        }
        return progress > 0F ? GREEN : RED;
    }

    public static float stripV(int index, int length) {
        return (float) index / length * 0.5F;
    }

    public static double railBottom(int size) {
        return size * 0.6 - 0.125;
    }

    public static double railTop(int size) {
        return size - 0.125;
    }

    public static double railStart(int size, int row) {
        // Clips the band to this row. For size 5 the band runs 2.875 to 4.875, so row 2 gets 0.875
        // to 1 and row 4 gets 0 to 0.875. In row 1 the start of 1.875 lies above the end of 1, so
        // hasRail is false.
        return Math.max(0.0, railBottom(size) - row);
    }

    public static double railEnd(int size, int row) {
        return Math.min(1.0, railTop(size) - row);
    }

    public static boolean hasRail(int size, int row) {
        return railEnd(size, row) > railStart(size, row);
    }

    private IndustrialDoorVisualState() {}
}
