// Stand-in for Minecraft's RecipeType, written for this project from the way the mod calls it.
package net.minecraft.world.item.crafting;

/** Identity of a kind of recipe; the mod's types are anonymous classes registered under their id. */
public interface RecipeType<T extends Recipe<?>> {
}
