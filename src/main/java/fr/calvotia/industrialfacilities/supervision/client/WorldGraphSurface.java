/*
 * Records GraphInk drawing calls: rect paints into a pixel grid where later fills overwrite
 * earlier ones, and text calls are kept as Glyph records. finish() then packs the grid into merged
 * rectangles. It clears the grid as it goes, so call it once after all drawing; a second call
 * returns no rectangles but the same glyphs.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.supervision.GraphLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Converts GUI vector drawing into compact world-space background quads plus text overlays. */
final class WorldGraphSurface implements GraphInk.Surface {
    private final int canvasWidth, canvasHeight;
    /**
     * Row-major grid of canvasWidth × canvasHeight colours, where 0 means empty; a rect drawn with
     * colour 0 therefore erases.
     */
    private final int[] pixels;
    private final List<Glyph> glyphs = new ArrayList<>();

    record Rect(int x, int y, int width, int height, int color) {}
    record Glyph(String text, int x, int y, int color, float scale) {}
    record Frame(List<Rect> background, List<Glyph> glyphs) {}

    WorldGraphSurface(GraphLayout.Canvas canvas) {
        canvasWidth = canvas.width();
        canvasHeight = canvas.height();
        pixels = new int[canvasWidth * canvasHeight];
    }

    @Override
    public void rect(int x, int y, int width, int height, int color) {
        // Clips to the canvas; a zero or negative width leaves left >= right and draws nothing.
        // For example, x=-3 and width=5 on a width of 10 fill columns 0 to 1.
        int left = Math.max(0, x), right = Math.min(canvasWidth, x + width);
        if (left >= right) return;
        for (int row = Math.max(0, y); row < Math.min(canvasHeight, y + height); row++) {
            Arrays.fill(pixels, row * canvasWidth + left, row * canvasWidth + right, color);
        }
    }

    @Override
    public void text(String value, int x, int y, int color) {
        scaledText(value, x, y, color, 1);
    }

    @Override
    public void scaledText(String value, int x, int y, int color, float scale) {
        glyphs.add(new Glyph(value, x, y, color, scale));
    }

    Frame finish() {
        List<Rect> rectangles = new ArrayList<>();
        // Greedy merge in row-major order. At each non-empty pixel, the span grows right over the
        // same colour, then grows down while whole rows match. The covered pixels are then zeroed
        // so they aren't emitted twice, which turns a 4×3 block into one Rect instead of twelve.
        for (int y = 0; y < canvasHeight; y++) for (int x = 0; x < canvasWidth; x++) {
            int color = pixels[y * canvasWidth + x];
            if (color == 0) continue;
            int right = x + 1;
            while (right < canvasWidth && pixels[y * canvasWidth + right] == color) right++;
            int bottom = y + 1;
            while (bottom < canvasHeight && hasColor(bottom, x, right, color)) bottom++;
            rectangles.add(new Rect(x, y, right - x, bottom - y, color));
            for (int row = y; row < bottom; row++) Arrays.fill(pixels, row * canvasWidth + x, row * canvasWidth + right, 0);
        }
        return new Frame(List.copyOf(rectangles), List.copyOf(glyphs));
    }

    /**
     * Returns true only if every pixel in [left, right) on this row equals the colour.
     */
    private boolean hasColor(int row, int left, int right, int color) {
        for (int index = row * canvasWidth + left; index < row * canvasWidth + right; index++) {
            if (pixels[index] != color) return false;
        }
        return true;
    }
}
