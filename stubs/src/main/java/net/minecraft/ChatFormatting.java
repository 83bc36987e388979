// Stand-in for Minecraft's ChatFormatting, written for this project from the way the mod calls it.
package net.minecraft;

import java.util.regex.Pattern;
import javax.annotation.Nullable;

/** The legacy colour and style codes (section sign + code). */
public enum ChatFormatting {
    /**
     * Only some codes are defined in this stub; Minecraft's enum has all sixteen colours and every
     * style code.
     */
    GRAY('7', 0xAAAAAA), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null),
    RESET('r', null);

    private static final Pattern STRIP = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    private final char code;
    @Nullable private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    @Nullable public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
    @Override public String toString() { return "\u00a7" + code; }

    @Nullable
    public static String stripFormatting(@Nullable String text) {
        return text == null ? null : STRIP.matcher(text).replaceAll("");
    }
}
