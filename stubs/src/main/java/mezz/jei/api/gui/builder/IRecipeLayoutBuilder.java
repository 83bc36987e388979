package mezz.jei.api.gui.builder;

// Stand-in for JEI's IRecipeLayoutBuilder, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;

/** Keeps the slots a category adds for a recipe, in order. */
public final class IRecipeLayoutBuilder implements IRecipeSlotsView {
    /**
     * Slots are only collected here, and nothing draws them or shows their stacks, unlike JEI,
     * which renders each slot.
     */
    private final List<IRecipeSlotBuilder> slots = new ArrayList<>();

    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        IRecipeSlotBuilder slot = new IRecipeSlotBuilder(role, x, y);
        slots.add(slot);
        return slot;
    }

    public IRecipeSlotBuilder addInputSlot(int x, int y) { return addSlot(RecipeIngredientRole.INPUT, x, y); }
    public IRecipeSlotBuilder addOutputSlot(int x, int y) { return addSlot(RecipeIngredientRole.OUTPUT, x, y); }
}
