package mezz.jei.api.gui.drawable;

// Stand-in for JEI's IDrawable, written for this project from the way the mod calls it.

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    int getWidth();

    int getHeight();

    void draw(GuiGraphics graphics, int xOffset, int yOffset);
}
