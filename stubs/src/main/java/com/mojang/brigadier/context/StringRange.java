// Stand-in for Brigadier's StringRange, written for this project from the way the mod calls it.
package com.mojang.brigadier.context;

/** A [start, end) span of the input. */
public record StringRange(int getStart, int getEnd) {
    public static StringRange at(int position) { return new StringRange(position, position); }
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
}
