// Stand-in for Brigadier's Suggestion, written for this project from the way the mod calls it.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** Text proposed to replace a range of the input. */
public record Suggestion(StringRange getRange, String getText) {
}
