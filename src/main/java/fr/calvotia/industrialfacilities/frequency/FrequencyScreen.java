/*
 * Client screen for the frequency menu, registered against the menu type when screens are
 * registered. It lays out one row per device slot, in columns of four, holding the chip's channel
 * label and a button that sends the slot index to the server as a menu button click. Button state,
 * text and tooltip are re-read from the slot contents every tick, and labels too wide for their
 * row are cut with an ellipsis and shown in full on hover. A shorter layout is used when the
 * window is under 282 pixels tall.
 */
package fr.calvotia.industrialfacilities.frequency;

import fr.calvotia.industrialfacilities.access.client.TerminalGui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Chip registry screen; each row's button cycles the mode of the chip in that slot. */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class FrequencyScreen extends AbstractContainerScreen<FrequencyMenu> {
    /**
     * Width of a row once there are more than four slots; columns start 116 pixels apart.
     */
    private static final int COLUMN_WIDTH = 110;
    private final List<Button> modes = new ArrayList<>();
    private boolean compact;

    @SubscribeEvent
    public static void register(RegisterMenuScreensEvent event) {
        event.register(FrequencyContent.MENU, FrequencyScreen::new);
    }

    public FrequencyScreen(FrequencyMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = FrequencyMenu.WIDTH;
        imageHeight = FrequencyMenu.HEIGHT;
        // Defaults only; init recomputes the panel height and the inventory label position for the
        // current window.
        inventoryLabelX = 41;
        inventoryLabelY = 174;
    }

    private static Component label(String key, Object... args) {
        return Component.translatable("gui.industrial_facilities.frequency." + key, args);
    }

    @Override
    protected void init() {
        // Shrink the panel when the window is too short for the full layout.
        compact = height < 282;
        // Must happen before super.init, which places the panel from imageHeight.
        imageHeight = compact ? 234 : FrequencyMenu.HEIGHT;
        int inventoryY = compact ? 150 : FrequencyMenu.INVENTORY_Y;
        menu.layoutInventory(inventoryY);
        inventoryLabelY = inventoryY - 12;

        super.init();
        // init runs again on every resize, so the list is rebuilt to stay in step with slot
        // indexes.
        modes.clear();
        for (int slot = 0; slot < menu.deviceSlots; slot++) {
            int index = slot;
            int buttonWidth = modeWidth();
            // Right-aligned in its row and raised above the label baseline; the click sends the
            // slot index as the button id.
            Button button = addRenderableWidget(TerminalGui.button(leftPos + rowX(slot)
                            + rowWidth() - buttonWidth, topPos + rowY(slot) - (compact ? 2 : 4),
                    buttonWidth, compact ? 12 : 18, Component.empty(), ignored ->
                            minecraft.gameMode.handleInventoryButtonClick(
                                    menu.containerId, index)));
            modes.add(button);
        }
        refreshModes();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refreshModes();
    }

    /**
     * A button is inactive when its slot holds no readable chip; the tooltip shows the mode label,
     * its hint and the cycle hint on separate lines.
     */
    private void refreshModes() {
        for (int slot = 0; slot < modes.size(); slot++) {
            ItemStack stack = menu.getSlot(slot).getItem();
            Button button = modes.get(slot);
            button.active = FrequencyChip.read(stack) != null;
            FrequencyChip.Mode mode = FrequencyChip.mode(stack);
            button.setMessage(Component.literal(mode.shortName));
            button.setTooltip(Tooltip.create(Component.empty().append(mode.label())
                    .append("\n").append(mode.hint()).append("\n")
                    .append(label("mode_cycle_hint"))));
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        TerminalGui.panel(graphics, x, y, imageWidth, imageHeight, TerminalGui.TEAL_HEADER);
        for (Slot slot : menu.slots) TerminalGui.slot(graphics, x + slot.x, y + slot.y);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 9, 8, 0xFFE5ECF0, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0xFFC7D2DA, false);
        // When FrequencyEncoding.accepts(0, …) holds for the carried stack, a wrapped hint
        // replaces the centred insert prompt.
        if (FrequencyEncoding.accepts(0, menu.getCarried())) {
            graphics.drawWordWrap(font, label("blank_destination"), 10, 31,
                    imageWidth - 20, 0xFFB4C6D0);
        } else {
            graphics.drawCenteredString(font, label("insert"), imageWidth / 2, 35, 0xFFB4C6D0);
        }
        for (int slot = 0; slot < menu.deviceSlots; slot++) {
            Component channel = channelLabel(slot);
            if (channel == null) continue;
            String line = channel.getString();
            int width = channelLabelWidth();
            // Cuts to the width left after the ellipsis; with more than four slots that width is
            // 110 - 40 - 5 = 65 pixels.
            if (font.width(line) > width) {
                line = font.plainSubstrByWidth(line, width - font.width("…")) + "…";
            }
            int x = rowX(slot);
            graphics.drawString(font, line, x, rowY(slot), TerminalGui.ACCENT, false);
        }
    }

    /**
     * Slots 0-3 share x = 10 and slots 4-7 x = 126; slot 5 in the full layout sits at y = 82 + 1 ×
     * 22 = 104.
     */
    private static int rowX(int slot) { return 10 + slot / 4 * 116; }
    private int rowY(int slot) { return 82 + slot % 4 * (compact ? 13 : 22); }
    private int rowWidth() {
        return menu.deviceSlots <= 4 ? imageWidth - 20 : COLUMN_WIDTH;
    }
    private int modeWidth() { return menu.deviceSlots <= 4 ? 64 : 40; }
    private int channelLabelWidth() { return rowWidth() - modeWidth() - 5; }

    /**
     * Null for an empty or unreadable slot; numbering is shown from 1.
     */
    Component channelLabel(int slot) {
        ItemStack stack = menu.getSlot(slot).getItem();
        FrequencyChip channel = FrequencyChip.read(stack);
        if (channel == null) return null;
        String name = FrequencyContent.displayName(stack, channel);
        return name.isEmpty()
                ? label("unnamed_channel", slot + 1, Integer.toString(channel.number()))
                : label("named_channel", slot + 1, Integer.toString(channel.number()), name);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float ticks) {
        super.render(graphics, mouseX, mouseY, ticks);
        renderTooltip(graphics, mouseX, mouseY);
        // Show the full channel label when its truncated form is hovered.
        for (int slot = 0; slot < menu.deviceSlots; slot++) {
            Component channel = channelLabel(slot);
            if (channel == null) continue;
            int width = channelLabelWidth();
            int x = leftPos + rowX(slot);
            int y = topPos + rowY(slot);
            // Tooltip only for labels wider than their space, over a 12-pixel-high area matching
            // the drawn text.
            if (font.width(channel) > width && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + 12) {
                graphics.renderTooltip(font, channel, mouseX, mouseY);
            }
        }
    }
}
