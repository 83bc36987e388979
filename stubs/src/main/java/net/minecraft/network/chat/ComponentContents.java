// Stand-in for Minecraft's ComponentContents, written for this project from the way the mod calls it.
package net.minecraft.network.chat;

/** The own text of a component (literal or translated), without its siblings. */
public interface ComponentContents {
    String resolve();
}
