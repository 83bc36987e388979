package mezz.jei.api.registration;

// Stand-in for JEI's IRecipeCategoryRegistration, written for this project from the way the mod calls it.

import mezz.jei.api.JeiHost;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;

public final class IRecipeCategoryRegistration {
    private final IJeiHelpers helpers = new IJeiHelpers();

    public IJeiHelpers getJeiHelpers() { return helpers; }

    public void addRecipeCategories(IRecipeCategory<?>... categories) {
        for (IRecipeCategory<?> category : categories) JeiHost.addCategory(category);
    }
}
