/*
 * Turns a panel string into glyph indices once, then answers per LED whether it is lit for a given
 * panel height, game time and scroll direction. The caller queries each column and row. lit scales
 * the glyph, centres it vertically, wraps the column into a loop of the text width plus a gap, and
 * reads one bit from the packed font table.
 */
package fr.calvotia.industrialfacilities.panel;

import java.text.Normalizer;
import java.util.Locale;

/**
 * LED picture of a panel text: a 5x7 capital font with one dark column between letters, scaled to
 * the panel height (16 LEDs per block) and scrolling with the game time.
 */
public final class LedText {
	/**
	 * A character's index here is its glyph number; each glyph takes GLYPH_HEIGHT consecutive
	 * characters of GLYPHS, in the same order.
	 */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,:;!?-+/'\"()#%&*=<>_@";
	/**
	 * Seven rows per glyph of CHARS, top first. Each row is a base-32 digit whose bit 4 is the
	 * leftmost column, so "E" (01110) is a centred bar of three LEDs.
	 */
	private static final String GLYPHS = "EHHVHHHUHHUHHUEHGGGHESIHHHISVGGUGGVVGGUGGGEHGNHHFHHHVHHHE44444E72222ICHIKOKIHGGGGGGVHRLLHHH"
			+ "HHPLJHHEHHHHHEUHHUGGGEHHHLIDUHHUKIHFGGE11UV444444HHHHHHEHHHHHA4HHHLLLAHHA4AHHHHA4444V1248GV"
			+ "EHJLPHE4C4444EEH1248VV2421HE26AIV22VGU11HE68GUHHEV124888EHHEHHEEHHF12C000000000000CC0000C48"
			+ "0CC0CC00CC0C484444404EH12404000V000044V44001248G04480000AA0000024888428422248AAVAVAAOP248J3"
			+ "CIK8LID04LEL4000V0V00248G8428421248000000VEH1DLLE";
	/**
	 * ADVANCE is the glyph width plus the dark spacer column, in glyph pixels.
	 */
	private static final int GLYPH_WIDTH = 5, GLYPH_HEIGHT = 7, ADVANCE = 6;
	/** Blank letters between the end of the text and its next pass. */
	private static final int GAP = 3;

	/** Glyph index of each letter. */
	private final int[] glyphs;

	/**
	 * The text is sanitized like a panel's, stripped of accents and upper-cased; a character the
	 * font lacks shows as "?".
	 */
	public LedText(String text) {
		String plain = Normalizer.normalize(PanelBlockEntity.sanitize(text), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
		glyphs = new int[plain.length()];
		for (int i = 0; i < plain.length(); i++) {
			int index = CHARS.indexOf(plain.charAt(i));
			// '?' is in CHARS, so an unknown character always maps to a valid glyph and never to
			// -1.
			glyphs[i] = index < 0 ? CHARS.indexOf('?') : index;
		}
	}

	/**
	 * Whether the LED at this column (from the panel's left edge) and row (from its top) is on.
	 * One glyph pixel is scale x scale LEDs, scale being what fits the panel height less a 2-LED
	 * margin: 1 for one block, 4 for two, 6 for three. The text moves one glyph pixel per tick,
	 * leftwards unless toRight, and comes back after a gap of three letters.
	 */
	public boolean lit(int column, int row, int panelHeightBlocks, long gameTime, boolean toRight) {
		// Empty text, including text that sanitizing reduced to nothing, lights no LED at all.
		if (glyphs.length == 0)
			return false;
		// A height of zero or less counts as one block, so rows is at least 16.
		int rows = 16 * Math.max(1, panelHeightBlocks);
		int scale = Math.max(1, (rows - 4) / GLYPH_HEIGHT);
		// Centring: for one block, rows is 16 and scale 1, so the glyph starts at row (16 - 7) / 2
		// = 4 and covers rows 4 to 10.
		int y = row - (rows - GLYPH_HEIGHT * scale) / 2;
		if (y < 0 || y >= GLYPH_HEIGHT * scale)
			return false;
		int advance = ADVANCE * scale;
		long width = (long) glyphs.length * advance;
		long shift = gameTime * scale;
		// floorMod keeps x in [0, width + gap) even when the shifted column is negative. Example:
		// two letters at scale 1 give a width of 12 and a loop of 30; column 0 at game time 5
		// scrolling left reads x 5.
		long x = Math.floorMod(column + (toRight ? -shift : shift), width + (long) GAP * advance);
		if (x >= width)
			return false;
		// Column inside the letter cell, in glyph pixels. Column 5 is the spacer and stays dark.
		int glyphColumn = (int) (x % advance) / scale;
		if (glyphColumn >= GLYPH_WIDTH)
			return false;
		// The glyph row index is y / scale, so each font row covers scale LED rows.
		int bits = Character.digit(GLYPHS.charAt(glyphs[(int) (x / advance)] * GLYPH_HEIGHT + y / scale), 32);
		return (bits >> (GLYPH_WIDTH - 1 - glyphColumn) & 1) != 0;
	}
}
