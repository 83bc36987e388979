// Stand-in for Brigadier's LiteralMessage, written for this project from the way the mod calls it.
package com.mojang.brigadier;

/** A plain-text Message. */
public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
