package mezz.jei.api.registration;

// Stand-in for JEI's IRecipeCatalystRegistration, written for this project from the way the mod calls it.

import mezz.jei.api.JeiHost;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class IRecipeCatalystRegistration {
    public void addRecipeCatalysts(RecipeType<?> type, ItemLike... catalysts) {
        for (ItemLike catalyst : catalysts) JeiHost.addCatalyst(type, new ItemStack(catalyst));
    }
}
