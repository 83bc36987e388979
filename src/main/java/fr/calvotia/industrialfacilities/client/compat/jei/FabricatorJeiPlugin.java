/*
 * Registers with JEI one recipe category for the Fabricator block and one for each Station, all
 * drawn by FabricatorRecipeCategory. The constructor builds one recipe type per station, with an
 * id made from the station's registry name. registerCategories, registerRecipes and
 * registerRecipeCatalysts then each walk that same map, so every station's type, category, recipe
 * list and catalyst block line up. Recipes are read from the client level, so none are added when
 * no level is loaded at registration time.
 */
package fr.calvotia.industrialfacilities.client.compat.jei;

import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipe;
import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipes;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;
import fr.calvotia.industrialfacilities.production.ProductionRecipe;
import fr.calvotia.industrialfacilities.production.Station;

import java.util.EnumMap;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;

@JeiPlugin
public final class FabricatorJeiPlugin implements IModPlugin {

    /**
     * Package-visible recipe type for the Fabricator's own recipes, keyed by FabricatorRecipes.ID.
     */
    static final RecipeType<RecipeHolder<FabricatorRecipe>> TYPE = RecipeType.createRecipeHolderType(FabricatorRecipes.ID);

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("industrial_facilities", "jei_plugin");

    /**
     * EnumMap iterates in Station declaration order, so the station categories are registered in
     * that order. It is filled once in the constructor and only read afterwards.
     */
    private final EnumMap<Station, RecipeType<RecipeHolder<ProductionRecipe>>> stations = new EnumMap<>(Station.class);

    public FabricatorJeiPlugin() {
        for (Station station : Station.values()) stations.put(station, RecipeType.createRecipeHolderType(id(station)));
    }

    /**
     * The same location serves as the station's recipe type id and, through block(), as the
     * registry key of its catalyst block.
     */
    private static ResourceLocation id(Station station) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", station.registryName());
    }

    private static Block block(Station station) {
        return BuiltInRegistries.BLOCK.get(id(station));
    }

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        // Fabricator recipes already are FabricatorRecipe, so the extractor is the identity.
        // Workstation categories unwrap each ProductionRecipe through its specification.
        registration.addRecipeCategories(new FabricatorRecipeCategory<>(gui, TYPE,
                IndustrialFacilitiesModBlocks.FABRICATOR.get(), recipe -> recipe));
        // One category per workstation, named and iconed after its block.
        stations.forEach((station, type) -> registration.addRecipeCategories(new FabricatorRecipeCategory<>(
                gui, type, block(station), ProductionRecipe::specification)));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level, no recipes are registered for any category, though categories
        // and catalysts still are.
        if (level != null) {
            registration.addRecipes(TYPE, FabricatorRecipes.all(level));
            stations.forEach((station, type) -> registration.addRecipes(type,
                    ProductionRecipe.catalogue(level, station)));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalysts(TYPE, IndustrialFacilitiesModBlocks.FABRICATOR.get());
        stations.forEach((station, type) -> registration.addRecipeCatalysts(type, block(station)));
    }
}
