/*
 * Container screen for picking an alarm sound from `menu.choices`, a range from 1 to 128 and fire
 * mode, with all three sent to the server as `AlarmSettings` when Save is pressed. Six row buttons
 * show a window into the list starting at `offset`; the arrow buttons and the mouse wheel move it,
 * and `refresh` relabels the rows. Preview plays the selected sound for 60 container ticks and is
 * stopped on a new selection, on save or when the screen closes.
 */
package fr.calvotia.industrialfacilities.alarm.client;

import fr.calvotia.industrialfacilities.alarm.AlarmMenu;
import fr.calvotia.industrialfacilities.alarm.AlarmSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class AlarmScreen extends AbstractContainerScreen<AlarmMenu> {
    /**
     * Index into `menu.choices`, not a row number.
     */
    private int selected;
    /**
     * Index of the choice shown in the first row, kept between 0 and size − 6.
     */
    private int offset;
    private int radius;
    private boolean fireAlarm;
    private final List<Button> rows = new ArrayList<>();
    private SimpleSoundInstance preview;
    /**
     * Container ticks left before the preview is cut off.
     */
    private int previewTicks;

    public AlarmScreen(AlarmMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = 300; imageHeight = 252;
        // If no choice matches the menu's current id, `selected` stays 0.
        for (int i = 0; i < menu.choices.size(); i++) if (menu.choices.get(i).id().equals(menu.selected)) selected = i;
        // Scrolls so the selection is visible: with 10 choices and selected 8, offset is min(8, 4)
        // = 4, showing choices 4 to 9.
        offset = Math.max(0, Math.min(selected, menu.choices.size() - 6));
        radius = menu.range; fireAlarm = menu.fireAlarm;
    }
    private static Component tr(String key, Object... args) { return Component.translatable("gui.industrial_facilities.alarm." + key, args); }

    @Override protected void init() {
        super.init(); rows.clear();
        // `row` copies the loop index for the lambda, so each button selects `offset` plus its own
        // slot.
        for (int i = 0; i < 6; i++) { int row = i; rows.add(addRenderableWidget(Button.builder(Component.empty(), b -> { selected = offset + row; stopPreview(); refresh(); }).bounds(leftPos + 14, topPos + 43 + i * 20, 244, 20).build())); }
        addRenderableWidget(Button.builder(Component.literal("▲"), b -> { offset = Math.max(0, offset - 1); refresh(); }).bounds(leftPos + 264, topPos + 43, 22, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> { offset = Math.min(Math.max(0, menu.choices.size() - 6), offset + 1); refresh(); }).bounds(leftPos + 264, topPos + 143, 22, 20).build());
        // Only toggles local state; nothing is sent until Save.
        var mode = addRenderableWidget(Button.builder(fireModeLabel(), b -> { fireAlarm = !fireAlarm; b.setMessage(fireModeLabel()); }).bounds(leftPos + 14, topPos + 168, 272, 20).build());
        mode.setTooltip(Tooltip.create(tr("fire_mode_hint")));
        // Maps radius 1 to 128 onto slider values 0 to 1, and `applyValue` inverts it: value 0.5
        // gives 1 + round(63.5) = 65. The instance initializer sets the label at creation.
        addRenderableWidget(new AbstractSliderButton(leftPos + 14, topPos + 191, 272, 20, Component.empty(), (radius - 1) / 127.0) {
            { updateMessage(); } @Override protected void updateMessage() { setMessage(tr("range", radius)); } @Override protected void applyValue() { radius = 1 + (int) Math.round(value * 127); updateMessage(); }
        });
        addRenderableWidget(Button.builder(tr("preview"), b -> preview()).bounds(leftPos + 14, topPos + 228, 84, 20).build());
        addRenderableWidget(Button.builder(tr("cancel"), b -> onClose()).bounds(leftPos + 102, topPos + 228, 84, 20).build());
        // Sends the container id so the server can match the open menu; the screen itself stays
        // open.
        addRenderableWidget(Button.builder(tr("save"), b -> { stopPreview(); PacketDistributor.sendToServer(new AlarmSettings(menu.containerId, menu.choices.get(selected).id(), radius, fireAlarm)); }).bounds(leftPos + 190, topPos + 228, 96, 20).build());
        // `init` runs again on resize, so row labels are rebuilt after the buttons are recreated.
        refresh();
    }

    private Component fireModeLabel() { return tr(fireAlarm ? "fire_mode_on" : "fire_mode_off"); }

    /**
     * Rows past the end of the list are hidden; the selected row is marked, disabled, and its name
     * trimmed to fit 222 pixels.
     */
    private void refresh() { for (int i = 0; i < rows.size(); i++) { int index = offset + i; var row = rows.get(i); row.visible = index < menu.choices.size(); if (row.visible) { row.setMessage(Component.literal((index == selected ? "▶ " : "  ") + font.plainSubstrByWidth(menu.choices.get(index).name(), 222))); row.active = index != selected; } } }
    /**
     * A sound missing from the sound manager is not previewed; otherwise it plays as a UI sound at
     * fixed pitch and volume.
     */
    private void preview() { stopPreview(); var sound = menu.choices.get(selected).sound(); if (minecraft.getSoundManager().getSoundEvent(sound) == null) return; preview = SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(sound), 1.0F, 0.6F); minecraft.getSoundManager().play(preview); previewTicks = 60; }
    private void stopPreview() { if (preview != null) minecraft.getSoundManager().stop(preview); preview = null; previewTicks = 0; }
    @Override public void removed() { stopPreview(); super.removed(); }
    /**
     * Counts down once per container tick and stops the preview when it reaches zero.
     */
    @Override protected void containerTick() { if (previewTicks > 0 && --previewTicks == 0) stopPreview(); }
    /**
     * Only scrolls over the list area, one row per wheel step, with scrolling up moving toward the
     * start; elsewhere the default handling runs.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) { if (x >= leftPos + 14 && x <= leftPos + 286 && y >= topPos + 43 && y <= topPos + 163) { offset = Math.clamp(offset - (int) Math.signum(dy), 0, Math.max(0, menu.choices.size() - 6)); refresh(); return true; } return super.mouseScrolled(x, y, dx, dy); }
    /**
     * Solid fills for the frame, body, header band and list backdrop, drawn in that order so each
     * overlays the previous one.
     */
    @Override protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) { g.fill(leftPos - 1, topPos - 1, leftPos + 301, topPos + 253, 0xFF71828A); g.fill(leftPos, topPos, leftPos + 300, topPos + 252, 0xFF1B2329); g.fill(leftPos, topPos, leftPos + 300, topPos + 29, 0xFF963F3B); g.fill(leftPos + 10, topPos + 39, leftPos + 290, topPos + 167, 0xFF11171C); }
    /**
     * Label coordinates are relative to the panel; the bottom line warns when the selected sound
     * is not registered.
     */
    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) { g.drawString(font, title, 14, 11, 0xFFFFFF, false); g.drawString(font, tr("sounds"), 14, 32, 0xB9C9D1, false); boolean missing = minecraft.getSoundManager().getSoundEvent(menu.choices.get(selected).sound()) == null; g.drawString(font, tr(missing ? "missing" : "redstone"), 14, 215, missing ? 0xFFAA66 : 0xB9C9D1, false); }
    /**
     * The tooltip is drawn after the widgets so it appears above them.
     */
    @Override public void render(GuiGraphics g, int x, int y, float partial) { super.render(g, x, y, partial); renderTooltip(g, x, y); }
}
