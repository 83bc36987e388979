// Stand-in for Minecraft's FormattedCharSink, written for this project from the way the mod calls it.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled code points; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
