// Stand-in for Brigadier's ImmutableStringReader, written for this project from the way the mod calls it.
package com.mojang.brigadier;

/** Read-only view of a StringReader's input and position. */
public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
