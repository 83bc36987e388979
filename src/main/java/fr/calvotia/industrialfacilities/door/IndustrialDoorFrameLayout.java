/*
 * Chooses a frame texture tile and its quarter turn rotation for a door frame cell, either from a
 * 4-bit mask with one bit per direction or from the cell's position on the rectangle's edge, and
 * rotates UV coordinates by those turns.
 */
package fr.calvotia.industrialfacilities.door;

public final class IndustrialDoorFrameLayout {
    public record Tile(String part, int turns) {}

    /**
     * Rotates the low 4 bits left by turns mod 4, so 0b0011 with one turn becomes 0b0110.
     */
    public static int rotateMask(int mask, int turns) {
        turns = Math.floorMod(turns, 4);
        return ((mask << turns) | (mask >>> (4 - turns))) & 0b1111;
    }

    /**
     * Opposite bit pairs give a middle piece and single bits an end piece; 0b0100 (direction 2)
     * gives frame_end with 0 turns. Adjacent pairs give the rotation of 0b0011 that matches them,
     * and any other mask gives the plain frame.
     */
    public static Tile tile(int mask) {
        mask &= 0b1111;
        if (mask == 0b0101) return new Tile("frame_middle", 0);
        if (mask == 0b1010) return new Tile("frame_middle", 1);
        if (Integer.bitCount(mask) == 1) {
            int intendedDirection = Integer.numberOfTrailingZeros(mask);
            return new Tile("frame_end", Math.floorMod(intendedDirection - 2, 4));
        }
        if (Integer.bitCount(mask) == 2) {
            for (int turns = 0; turns < 4; turns++) {
                if (rotateMask(0b0011, turns) == mask) {
                    return new Tile("frame_corner", turns);
                }
            }
        }
        return new Tile("frame", 0);
    }

    public static Tile stripedTile(int column, int row, int width, int height) {
        boolean leftEdge = column == 0;
        boolean rightEdge = column == width - 1;
        boolean bottomEdge = row == 0;
        boolean topEdge = row == height - 1;
        if (leftEdge) {
            return new Tile(bottomEdge || topEdge ? "frame_corner" : "frame_middle", topEdge ? 1 : 0);
        }
        if (rightEdge) {
            return new Tile(bottomEdge || topEdge ? "frame_corner" : "frame_middle", bottomEdge ? 3 : 2);
        }
        if (bottomEdge || topEdge) {
            return new Tile("frame_middle", topEdge ? 1 : 3);
        }
        // Interior cells use the plain frame tile.
        return tile(0b0000);
    }

    public static float[] uv(float u, float v, int turns) {
        // Rotates the UV coordinate by one quarter turn per step.
        for (int turn = 0; turn < Math.floorMod(turns, 4); turn++) {
            // Each turn maps (u, v) to (v, 1 - u), so (0, 0) becomes (0, 1).
            float nextU = v;
            float nextV = 1f - u;
            u = nextU;
            v = nextV;
        }
        return new float[]{u, v};
    }

    private IndustrialDoorFrameLayout() {
    }
}
