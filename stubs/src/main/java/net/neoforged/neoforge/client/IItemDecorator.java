package net.neoforged.neoforge.client;

// Stand-in for NeoForge's IItemDecorator, written for this project from the way the mod calls it.

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Draws over an item in a slot (bars, counts); returns true when it changed the render state. */
public interface IItemDecorator {
    boolean render(GuiGraphics graphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
