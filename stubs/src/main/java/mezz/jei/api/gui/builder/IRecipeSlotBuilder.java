package mezz.jei.api.gui.builder;

// Stand-in for JEI's IRecipeSlotBuilder, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

/** One slot of a recipe's layout: its role, place and the stacks it shows. */
public final class IRecipeSlotBuilder {
    private final List<ItemStack> stacks = new ArrayList<>();

    /**
     * Role and position are dropped here, and the background setters do nothing, unlike JEI.
     */
    IRecipeSlotBuilder(RecipeIngredientRole role, int x, int y) {
    }

    public IRecipeSlotBuilder addItemStack(ItemStack stack) {
        stacks.add(stack);
        return this;
    }

    public IRecipeSlotBuilder setStandardSlotBackground() { return this; }
    public IRecipeSlotBuilder setOutputSlotBackground() { return this; }
}
