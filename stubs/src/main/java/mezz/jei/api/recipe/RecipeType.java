package mezz.jei.api.recipe;

// Stand-in for JEI's RecipeType, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Names a kind of recipe JEI shows, with the class of its recipe objects. */
public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R extends Recipe<?>> RecipeType<RecipeHolder<R>> createRecipeHolderType(ResourceLocation uid) {
        return new RecipeType<>(uid, (Class) RecipeHolder.class);
    }

    public ResourceLocation getUid() { return uid; }
}
