/*
 * Static helpers for terminal screens: a button builder that does not register the button, flat
 * filled panels with a header band and 16 px slot frames, and a key filter that keeps the
 * inventory key inside a focused, editable text field instead of letting it close the screen.
 */
package fr.calvotia.industrialfacilities.access.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Shared frame, button and inventory-key helpers for terminal screens. */
public final class TerminalGui {
    /**
     * Header colours carry a full alpha byte for fills; MUTED and ACCENT are text colours without
     * alpha.
     */
    public static final int ACTION_HEIGHT = 20;
    public static final int DOOR_HEADER = 0xFF745F38;
    public static final int TEAL_HEADER = 0xFF285B66;
    public static final int MUTED = 0x97A6AE;
    public static final int ACCENT = 0x7BD3DB;

    public static Button button(int x, int y, int width, int height,
            Component label, Button.OnPress action) {
        // Bounds are absolute screen coordinates; the caller must add the button to a screen.
        return Button.builder(label, action).bounds(x, y, width, height).build();
    }

    /**
     * Lets a focused, editable EditBox consume the inventory key so it does
     * not close the screen. Returns true when the key was consumed.
     */
    public static boolean handleInventoryKey(GuiEventListener focused,
            int key, int scan, int modifiers) {
        if (key != InputConstants.KEY_ESCAPE
                && focused instanceof EditBox input && input.canConsumeInput()) {
            var options = Minecraft.getInstance().options;
            // When the key is not bound to the inventory, the method returns false so normal
            // handling goes on.
            if (!options.keyInventory.isActiveAndMatches(
                    InputConstants.getKey(key, scan))) return false;
            // The key counts as consumed whatever the box itself returns.
            input.keyPressed(key, scan, modifiers);
            return true;
        }
        return false;
    }

    public static void panel(GuiGraphics graphics, int x, int y,
            int width, int height, int header) {
        // A 1 px border outside the given area, the body, a 26 px header band, and an inner area
        // inset 6 px starting 3 px below the header.
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF6D777E);
        graphics.fill(x, y, x + width, y + height, 0xFF1B2026);
        graphics.fill(x, y, x + width, y + 26, header);
        graphics.fill(x + 6, y + 29, x + width - 6, y + height - 6, 0xFF242B32);
    }

    public static void slot(GuiGraphics graphics, int x, int y) {
        // A 16 px well framed by 1 px.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF59636A);
        graphics.fill(x, y, x + 16, y + 16, 0xFF11171B);
    }

    private TerminalGui() {}
}
