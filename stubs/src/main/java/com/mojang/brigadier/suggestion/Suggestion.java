// Stand-in for Brigadier's Suggestion, written for this project from the way the mod calls it.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** Text proposed to replace a range of the input. */
public record Suggestion(StringRange getRange, String getText, Message getTooltip) {
    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    /** The input with this suggestion applied. */
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + (getRange.getEnd() < input.length() ? input.substring(getRange.getEnd()) : "");
    }
}
