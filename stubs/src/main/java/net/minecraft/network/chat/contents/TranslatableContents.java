// Stand-in for Minecraft's TranslatableContents, written for this project from the way the mod calls it.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * A language key with arguments. The format is the key's translation, or the key itself when
 * there is none; "%s" takes the next argument, "%n$s" the n-th, "%%" is a percent sign.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public Object[] getArgs() { return args; }

    @Override
    public String resolve() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            int dollar = format.indexOf("$s", i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(argument(next++));
                i++;
            } else if (Character.isDigit(d) && dollar > 0 && format.substring(i + 1, dollar).chars().allMatch(Character::isDigit)) {
                out.append(argument(Integer.parseInt(format.substring(i + 1, dollar)) - 1));
                i = dollar + 1;
            } else {
                // Other conversions are copied as plain text here, while Minecraft rejects them
                // and shows the whole format unformatted.
                out.append(c);
            }
        }
        return out.toString();
    }

    private String argument(int index) {
        // A missing argument becomes empty text here, while in Minecraft it makes the whole format
        // string show unformatted.
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return Objects.hash(key, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
