package mezz.jei.api.gui.ingredient;

// Stand-in for JEI's IRecipeSlotsView, written for this project from the way the mod calls it.

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeSlotBuilder;

/** The slots a category laid out for a recipe. */
public interface IRecipeSlotsView {
    List<IRecipeSlotBuilder> getSlotViews();
}
