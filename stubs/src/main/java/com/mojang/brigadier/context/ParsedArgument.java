// Stand-in for Brigadier's ParsedArgument, written for this project from the way the mod calls it.
package com.mojang.brigadier.context;

/** The value an argument node read, and where. */
public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
}
