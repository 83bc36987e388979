// Stand-in for Minecraft's RecipeInput, written for this project from the way the mod calls it.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface RecipeInput {
    ItemStack getItem(int index);

    int size();
}
