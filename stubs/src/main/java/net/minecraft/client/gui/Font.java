package net.minecraft.client.gui;

// Stand-in for Minecraft's Font, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** A fixed-width font: every character is 6 pixels wide (5 of glyph, 1 of spacing), lines are 9 high. */
public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL }

    /**
     * Every code point counts as 6 pixels in this stub; Minecraft's Font adds up each glyph's own
     * width.
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int width) {
        int fit = Math.max(0, width / GLYPH_WIDTH);
        return text.codePointCount(0, text.length()) <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Wraps the text into lines no wider than the width, breaking at spaces where it can and at line breaks. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int fit = Math.max(1, width / GLYPH_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > fit) {
                int cut = rest.lastIndexOf(' ', fit);
                if (cut <= 0) cut = fit;
                lines.add(Component.literal(rest.substring(0, cut)).getVisualOrderText());
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(Component.literal(rest).getVisualOrderText());
        }
        return lines;
    }

    /**
     * Draws nothing in this stub and only returns the end x; Minecraft's writes the glyphs into
     * the buffers.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    /** The characters of a sequence, without styles. */
    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
