// Stand-in for Minecraft's PlainTextContents, written for this project from the way the mod calls it.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Literal text. */
public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    static PlainTextContents create(String text) { return text.isEmpty() ? EMPTY : new LiteralContents(text); }

    @Override default String resolve() { return text(); }

    record LiteralContents(String text) implements PlainTextContents {
    }
}
