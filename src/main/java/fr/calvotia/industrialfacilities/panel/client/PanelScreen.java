/*
 * Client screen for editing a panel's text and scroll direction. init rebuilds the edit box, left
 * and right toggles and save and cancel buttons, while the background repaints a live LED preview
 * of the typed text every frame. Saving sends a PanelSettings packet with the menu's container id,
 * the text and the direction, and only when the menu reports a valid panel. The bottom label shows
 * the panel size or an invalid notice.
 */
package fr.calvotia.industrialfacilities.panel.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.calvotia.industrialfacilities.panel.LedText;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelMenu;
import fr.calvotia.industrialfacilities.panel.PanelSettings;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class PanelScreen extends AbstractContainerScreen<PanelMenu> {
    private EditBox text;
    /**
     * Chosen scroll direction, true for right; it starts from the menu's value and is sent on
     * save.
     */
    private boolean right;
    private Button left, rightButton;

    public PanelScreen(PanelMenu m, Inventory inv, Component title) {
        super(m, inv, title);
        // Set before init so the base class centres the 310x232 layout from these sizes.
        imageWidth = 310;
        imageHeight = 232;
        right = m.toRight;
    }

    public static Component tr(String key, Object... args) {
        return Component.translatable("gui.industrial_facilities.panel." + key, args);
    }

    @Override
    protected void init() {
        // Read before super.init clears the widgets, so text typed before a resize survives; the
        // first init, with no edit box yet, starts from the menu's text.
        String saved = text == null ? menu.text : text.getValue();
        super.init();
        text = addRenderableWidget(new EditBox(font, leftPos + 16, topPos + 106, 278, 20, tr("text")));
        text.setMaxLength(PanelBlockEntity.MAX_TEXT);
        text.setValue(saved);
        text.setTextColor(0xEAEEB4);
        left = addRenderableWidget(Button.builder(tr("left"), button -> {
            right = false;
            refresh();
        }).bounds(leftPos + 16, topPos + 150, 136, 20).build());
        rightButton = addRenderableWidget(Button.builder(tr("right"), button -> {
            right = true;
            refresh();
        }).bounds(leftPos + 158, topPos + 150, 136, 20).build());
        addRenderableWidget(Button.builder(tr("cancel"), button -> onClose())
                .bounds(leftPos + 16, topPos + 198, 134, 20).build());
        Button save = addRenderableWidget(Button.builder(tr("save"), button -> save())
                .bounds(leftPos + 160, topPos + 198, 134, 20).build());
        // With an invalid panel the button stays disabled, and save() checks again for the Enter
        // key path.
        save.active = menu.valid;
        refresh();
        setInitialFocus(text);
    }

    private void refresh() {
        // Disables the button for the current direction, leaving only the other one clickable.
        left.active = right;
        rightButton.active = !right;
    }

    private void save() {
        if (menu.valid) {
            PacketDistributor.sendToServer(new PanelSettings(menu.containerId, text.getValue(), right));
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Saving does not close the screen.
        if (key == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Both Enter keys save even while the edit box has focus, since they are checked before
        // it.
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
            save();
            return true;
        }
        if (text.isFocused()) {
            // Prevent the inventory screen from treating movement/hotbar keys as global shortcuts.
            return text.keyPressed(key, scan, modifiers) || text.canConsumeInput()
                    || super.keyPressed(key, scan, modifiers);
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        int l = leftPos, t = topPos;
        g.fill(l - 2, t - 2, l + 312, t + 234, 0xFF85834A);
        g.fill(l, t, l + 310, t + 232, 0xFF292C1E);
        g.fill(l + 3, t + 3, l + 307, t + 28, 0xFF484A2B);
        // Four rivets at the frame corners, each a 4x4 dark square with a 2x1 highlight near its
        // top.
        for (int x : new int[]{6, 300}) {
            for (int y : new int[]{6, 222}) {
                g.fill(l + x, t + y, l + x + 4, t + y + 4, 0xFF11140D);
                g.fill(l + x + 1, t + y + 1, l + x + 3, t + y + 2, 0xFF727343);
            }
        }
        // Preview well of 282x48; the 92x16 dot grid at a 3-pixel pitch starts at x=17 and ends at
        // 292, inside it.
        g.fill(l + 14, t + 39, l + 296, t + 87, 0xFF0A0E09);
        // The preview is skipped until init has created the edit box.
        if (text != null) {
            // A fresh LedText per frame shows each keystroke at once; ticks fall back to 0 when
            // there is no level.
            LedText led = new LedText(text.getValue());
            long ticks = minecraft.level == null ? 0 : minecraft.level.getGameTime();
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 92; x++) {
                    int xx = l + 17 + x * 3, yy = t + 39 + y * 3;
                    // The preview always passes height 1, whatever the real panel height, drawing
                    // lit dots yellow and unlit ones dark.
                    g.fill(xx, yy, xx + 2, yy + 2, led.lit(x, y, 1, ticks, right) ? 0xFFEEFF3D : 0xFF202619);
                }
            }
        }
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Coordinates here are relative to leftPos and topPos.
        g.drawString(font, title, 16, 11, 0xECECC9, false);
        g.drawString(font, tr("text"), 16, 94, 0xD4D6AD, false);
        g.drawString(font, tr("direction"), 16, 138, 0xD4D6AD, false);
        // Picks size_half or size for a valid panel, both given width and height; otherwise
        // invalid, drawn in orange.
        g.drawString(font, tr(menu.valid ? menu.halfDepth ? "size_half" : "size" : "invalid",
                menu.width, menu.height), 16, 180, menu.valid ? 0xB5B78A : 0xFFBD6E, false);
    }

    @Override public void render(GuiGraphics g, int x, int y, float partial) {
        super.render(g, x, y, partial);
        // Tooltips are drawn after everything else so they sit on top.
        renderTooltip(g, x, y);
    }
}
