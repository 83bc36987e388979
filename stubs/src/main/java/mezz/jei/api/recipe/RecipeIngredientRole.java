package mezz.jei.api.recipe;

// Stand-in for JEI's RecipeIngredientRole, written for this project from the way the mod calls it.

public enum RecipeIngredientRole { INPUT, OUTPUT }
