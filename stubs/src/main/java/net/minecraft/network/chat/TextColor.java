// Stand-in for Minecraft's TextColor, written for this project from the way the mod calls it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour. */
public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }
    public static TextColor fromLegacyFormat(ChatFormatting format) { return format.isColor() ? fromRgb(format.getColor()) : null; }
}
