package net.minecraft.client.gui.components;

// Stand-in for Minecraft's AbstractSliderButton, written for this project from the way the mod calls it.

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A slider over 0..1: clicks, drags and the arrow keys move it and call applyValue on a change. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Where a stepped slider lands for a fraction; plain sliders keep it. */
    protected double snap(double fraction) { return fraction; }

    protected void moveTo(double fraction) {
        double old = value;
        value = snap(Math.clamp(fraction, 0.0, 1.0));
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) { moveTo((mouseX - (getX() + 4)) / (width - 8)); }

    @Override public void onClick(double mouseX, double mouseY) { setValueFromMouse(mouseX); }

    @Override protected void onDrag(double mouseX, double mouseY, double dx, double dy) { setValueFromMouse(mouseX); }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Left and right arrows (GLFW 263/262) move one pixel's worth.
        if (key != 263 && key != 262) return false;
        moveTo(value + (key == 263 ? -1.0 : 1.0) / (width - 8));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the centred message is drawn here; Minecraft's slider also draws its track and
        // handle sprites under it.
        graphics.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }
}
