/*
 * Draws the wallet menu from flat shapes: a dark panel with an outline, a teal header strip and
 * one frame per menu slot. The vanilla labels and item tooltips are drawn on top.
 */
package fr.calvotia.industrialfacilities.access.client;

import fr.calvotia.industrialfacilities.access.ui.BadgeWalletMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Plain container screen for the wallet: ten badge slots over the player inventory. */
public class BadgeWalletScreen extends AbstractContainerScreen<BadgeWalletMenu> {
    public BadgeWalletScreen(BadgeWalletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Fits the slot layout of BadgeWalletMenu: the hotbar row ends at y 156.
        imageWidth = 176;
        imageHeight = 164;
        // Places the inventory caption just above the player inventory rows.
        inventoryLabelY = 71;
    }

    @Override protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF1B2026);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF6D777E);
        // The header stays inside the one-pixel outline, from y 1 to 19, behind the title drawn at
        // y 6.
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 19, TerminalGui.TEAL_HEADER);
        // Frames follow the menu's own slot positions, so moving slots in BadgeWalletMenu moves
        // the frames too.
        for (Slot slot : menu.slots) TerminalGui.slot(g, leftPos + slot.x, topPos + slot.y);
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 6, 0xFFFFFF, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TerminalGui.MUTED, false);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // Tooltips are drawn after super.render so they appear over the slots and items.
        renderTooltip(g, mouseX, mouseY);
    }
}
