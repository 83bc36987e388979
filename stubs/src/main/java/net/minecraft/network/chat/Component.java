// Stand-in for Minecraft's Component, written for this project from the way the mod calls it.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat/GUI text: contents (literal or translatable), a style and appended siblings. */
public interface Component extends Message {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();
    /** Contents and siblings as plain text, translated through Language. */
    @Override String getString();
    MutableComponent copy();
    FormattedCharSequence getVisualOrderText();

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, args)); }
}
