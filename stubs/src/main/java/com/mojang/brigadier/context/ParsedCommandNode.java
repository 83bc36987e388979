// Stand-in for Brigadier's ParsedCommandNode, written for this project from the way the mod calls it.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parse went through, and the input it matched. */
public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
}
