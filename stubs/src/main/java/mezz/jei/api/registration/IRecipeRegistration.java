package mezz.jei.api.registration;

// Stand-in for JEI's IRecipeRegistration, written for this project from the way the mod calls it.

import java.util.List;

import mezz.jei.api.JeiHost;
import mezz.jei.api.recipe.RecipeType;

public final class IRecipeRegistration {
    public <T> void addRecipes(RecipeType<T> type, List<T> recipes) { JeiHost.addRecipes(type, recipes); }
}
