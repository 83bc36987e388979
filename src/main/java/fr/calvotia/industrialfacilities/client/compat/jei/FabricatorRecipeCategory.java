/*
 * Lays out and draws a 172 by 60 pixel JEI recipe page for any recipe class that the specification
 * function can map to a FabricatorRecipe. setRecipe places one input slot per key of the
 * requirements map, four to a row, then a single output slot. draw walks the map's values to print
 * each amount under the matching slot, so both calls rely on the map giving keys and values in the
 * same order. Amounts are drawn as text, while every slot shows a one-item stack.
 */
package fr.calvotia.industrialfacilities.client.compat.jei;

import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipe;

import java.util.function.Function;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;

/**
 * JEI category for a crafting station.
 * Parameterised on its recipe class: {@link FabricatorRecipe} for the Fabricator category,
 * {@link fr.calvotia.industrialfacilities.production.ProductionRecipe} for the workstation ones
 * (both resolve to a {@link FabricatorRecipe} through the {@code specification} extractor).
 * One slot per input type and a single output slot, sized from the recipe's requirements.
 */
final class FabricatorRecipeCategory<T extends Recipe<?>> implements IRecipeCategory<RecipeHolder<T>> {

    /**
     * Inputs per row. With 30-pixel steps, the fifth input wraps to a second row.
     */
    private static final int COLUMNS = 4;
    private static final int OUTPUT_X = 148, OUTPUT_Y = 16;

    /**
     * icon is the station block shown as an item; arrow is JEI's stock recipe arrow.
     */
    private final IDrawable icon, arrow;
    private final RecipeType<RecipeHolder<T>> type;
    private final Block station;
    private final Function<T, FabricatorRecipe> specification;

    FabricatorRecipeCategory(IGuiHelper guiHelper, RecipeType<RecipeHolder<T>> type, Block station,
                             Function<T, FabricatorRecipe> specification) {
        this.type = type;
        this.station = station;
        this.specification = specification;
        icon = guiHelper.createDrawableItemLike(station);
        arrow = guiHelper.getRecipeArrow();
    }

    @Override public RecipeType<RecipeHolder<T>> getRecipeType() { return type; }
    @Override public Component getTitle() { return station.getName(); }
    @Override public int getWidth() { return 172; }
    @Override public int getHeight() { return 60; }
    @Override public IDrawable getIcon() { return icon; }
    @Override public ResourceLocation getRegistryName(RecipeHolder<T> recipe) { return recipe.id(); }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<T> recipe, IFocusGroup focuses) {
        FabricatorRecipe spec = specification.apply(recipe.value());
        int slot = 0;
        // Each input stack has count 1. The required amount is printed beneath the slot by draw.
        for (Item item : spec.requirements().keySet()) {
            builder.addInputSlot(inputX(slot), inputY(slot))
                    .setStandardSlotBackground()
                    .addItemStack(new ItemStack(item));
            slot++;
        }
        // A single output item; its count is drawn under the slot.
        builder.addOutputSlot(OUTPUT_X, OUTPUT_Y)
                .setOutputSlotBackground()
                .addItemStack(spec.output().copyWithCount(1));
    }

    @Override
    public void draw(RecipeHolder<T> recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        FabricatorRecipe spec = specification.apply(recipe.value());
        // Centres the arrow vertically on the 16-pixel output slot: an arrow of height h is drawn
        // at y = 16 + (16 - h) / 2.
        arrow.draw(graphics, 119, OUTPUT_Y + (16 - arrow.getHeight()) / 2);
        int slot = 0;
        // values() follows the same order that keySet() used to assign slots in setRecipe, so slot
        // indices match.
        for (int amount : spec.requirements().values()) {
            drawCount(graphics, amount, inputX(slot), inputY(slot));
            slot++;
        }
        drawCount(graphics, spec.output().getCount(), OUTPUT_X, OUTPUT_Y);
    }

    /**
     * Slot n sits at column n % 4 and row n / 4, in 30-pixel steps. For example, slot 5 lands at x
     * = 8 + 1 * 30 = 38 and y = 1 + 1 * 30 = 31.
     */
    private static int inputX(int slot) { return 8 + (slot % COLUMNS) * 30; }
    private static int inputY(int slot) { return 1 + (slot / COLUMNS) * 30; }

    private static void drawCount(GuiGraphics graphics, int amount, int x, int y) {
        Font font = Minecraft.getInstance().font;
        // The text sits 20 pixels below the slot top, with its middle at x + 8, the centre of a
        // 16-pixel slot. For example, a 12-pixel-wide "64" under a slot at x = 8 starts at 8 + 8 -
        // 6 = 10.
        String text = Integer.toString(amount);
        // Centered under the slot, in dark gray.
        graphics.drawString(font, text, x + 8 - font.width(text) / 2, y + 20, 0xFF404040, false);
    }
}
