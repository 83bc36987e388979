package mezz.jei.api.gui.ingredient;

// Stand-in for JEI's IRecipeSlotsView, written for this project from the way the mod calls it.

/** The slots a category laid out for a recipe. */
public interface IRecipeSlotsView {
}
