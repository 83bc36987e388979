package net.minecraft.client.gui.components;

// Stand-in for Minecraft's Renderable, written for this project from the way the mod calls it.

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
