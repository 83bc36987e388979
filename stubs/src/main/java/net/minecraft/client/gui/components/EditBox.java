package net.minecraft.client.gui.components;

// Stand-in for Minecraft's EditBox, written for this project from the way the mod calls it.

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A one-line text field: typed characters go in at the cursor while it is focused and editable,
 * within the maximum length and the filter; every change reaches the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** Puts text in at the cursor, cut to the room the maximum length leaves. */
    private void insertText(String text) {
        String kept = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursor) + kept + value.substring(cursor);
        if (kept.isEmpty() || !filter.test(next)) return;
        value = next;
        cursor += kept.length();
        changed();
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int position) { cursor = Math.clamp(position, 0, value.length()); }
    public boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(Character.toString(c));
        return true;
    }

    /** Editing and cursor keys (GLFW codes); ctrl+C/V copy the text and paste at the cursor. */
    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean control = (modifiers & 2) != 0;
        var keyboard = Minecraft.getInstance().keyboardHandler;
        // Only these single-step keys are handled, and there is no selection. Minecraft's EditBox
        // also selects with Shift, moves and deletes by word with Ctrl, and takes Ctrl+A and
        // Ctrl+X.
        switch (key) {
            case 259 -> delete(cursor - 1, cursor);
            case 261 -> delete(cursor, cursor + 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            case 67 -> { if (!control) return false; keyboard.setClipboard(value); }
            case 86 -> { if (!control) return false; insertText(keyboard.getClipboard()); }
            default -> { return false; }
        }
        return true;
    }

    /** A click puts the cursor under the mouse (fixed glyph width). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int inset = bordered ? 4 : 0;
        setCursorPosition(font.plainSubstrByWidth(value, (int) mouseX - getX() - inset).length());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX() + (bordered ? 4 : 0), y = getY() + (bordered ? (height - 8) / 2 : 0);
        // No cursor or selection is drawn and the text never scrolls, so text wider than the box
        // runs past it. The formatter always gets offset 0, where Minecraft's EditBox passes its
        // scroll position and draws a border sprite.
        if (bordered) graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, hint, x, y, 0x808080, true);
        else if (formatter != null) graphics.drawString(font, formatter.apply(value, 0), x, y, textColor, true);
        else if (!value.isEmpty()) graphics.drawString(font, value, x, y, editable ? textColor : 0x707070, true);
    }
}
