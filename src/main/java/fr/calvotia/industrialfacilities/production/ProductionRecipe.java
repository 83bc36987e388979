/*
 * Wraps a FabricatorRecipe as a vanilla recipe for the production stations, linking it to a
 * Station through its category. The serializer decodes with the fabricator codec and rejects any
 * spec that supported refuses. catalogue lists one station's recipes in a stable order, and
 * matches checks the input slots one by one against the materials list.
 */
package fr.calvotia.industrialfacilities.production;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipe;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public record ProductionRecipe(FabricatorRecipe specification) implements Recipe<RecipeInput> {
    /**
     * Accepts at most three materials, each no larger than its item's default stack size. The
     * category must equal some Station's id, such as arc_furnace_controller, not the station name.
     */
    private static boolean supported(FabricatorRecipe r) {
        return r.materials().size() <= 3
                && r.materials().stream()
                        .allMatch(
                                m -> m.count() <= m.item().getDefaultMaxStackSize())
                && Arrays.stream(Station.values())
                        .anyMatch(s -> s.id.equals(r.category()));
    }

    public static final RecipeSerializer<ProductionRecipe> SERIALIZER =
            new RecipeSerializer<>() {
                // Decoding returns an error for an unsupported spec. Encoding always succeeds by
                // unwrapping the spec.
                private final MapCodec<ProductionRecipe> codec =
                        FabricatorRecipe.CODEC.flatXmap(
                                r ->
                                        supported(r)
                                                ? DataResult.success(new ProductionRecipe(r))
                                                : DataResult.error(() -> "Invalid station or inputs"),
                                r -> DataResult.success(r.specification));
                // Reuses the fabricator's network encoding, mapped to and from the wrapper.
                private final StreamCodec<RegistryFriendlyByteBuf, ProductionRecipe> stream =
                        new FabricatorRecipe.Serializer()
                                .streamCodec()
                                .map(ProductionRecipe::new, ProductionRecipe::specification);

                @Override
                public MapCodec<ProductionRecipe> codec() {
                    return codec;
                }

                @Override
                public StreamCodec<RegistryFriendlyByteBuf, ProductionRecipe> streamCodec() {
                    return stream;
                }
            };

    /**
     * Filters every loaded production recipe to those whose category is this station's id. It
     * sorts them by recipe id, so callers get the same order on each call.
     */
    public static List<RecipeHolder<ProductionRecipe>> catalogue(Level level, Station station) {
        return level.getRecipeManager().getAllRecipesFor(ProductionContent.recipes).stream()
                .filter(h -> h.value().specification.category().equals(station.id))
                .sorted(Comparator.comparing(RecipeHolder::id))
                .toList();
    }

    @Override
    public boolean matches(RecipeInput slots, Level level) {
        var materials = specification.materials();
        // Slot i must hold material i's item with at least its count. Order matters and extra
        // slots are ignored: materials [2 gravel, 1 dye] match slots [3 gravel, 1 dye, anything]
        // but not [1 dye, 2 gravel].
        if (slots.size() < materials.size()) return false;
        for (int i = 0; i < materials.size(); i++) {
            var need = materials.get(i);
            if (!slots.getItem(i).is(need.item()) || slots.getItem(i).getCount() < need.count()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput slots, HolderLookup.Provider lookup) {
        // The result comes from the spec alone and ignores what the slots hold.
        return specification.output();
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider lookup) {
        return specification.output();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return ProductionContent.recipes;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }
}
