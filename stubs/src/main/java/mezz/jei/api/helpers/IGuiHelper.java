package mezz.jei.api.helpers;

// Stand-in for JEI's IGuiHelper, written for this project from the way the mod calls it.

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Makes the drawables categories use: an item's icon and the recipe arrow. */
public final class IGuiHelper {
    public IDrawable createDrawableItemLike(ItemLike item) { return drawable(16, 16, new ItemStack(item)); }

    /**
     * This arrow draws an empty item stack, not the arrow picture that JEI draws.
     */
    public IDrawable getRecipeArrow() { return drawable(24, 17, ItemStack.EMPTY); }

    private static IDrawable drawable(int width, int height, ItemStack stack) {
        return new IDrawable() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public void draw(GuiGraphics graphics, int x, int y) { graphics.renderItem(stack, x, y); }
        };
    }
}
