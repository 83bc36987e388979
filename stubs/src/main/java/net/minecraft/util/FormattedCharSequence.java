// Stand-in for Minecraft's FormattedCharSequence, written for this project from the way the mod calls it.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled text ready to draw, walked code point by code point. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                // A lone surrogate is passed on as is; Minecraft sends the replacement character
                // instead.
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts)
                if (!part.accept(sink)) return false;
            return true;
        };
    }
}
