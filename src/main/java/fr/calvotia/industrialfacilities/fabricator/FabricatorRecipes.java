/*
 * Declares the Fabricator recipe type and serializer as constants and queues both for registration
 * under the same path from a static block. It also offers a lookup that returns every loaded
 * recipe of that type in a stable order. The registers only fill in once they are attached to the
 * mod event bus. The static block runs when the class is first used, so the class must be loaded
 * before registration fires.
 */
package fr.calvotia.industrialfacilities.fabricator;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Recipe type and serializer of the Fabricator, both registered as industrial_facilities:fabricator.
 * The main class attaches TYPES and SERIALIZERS to the mod bus.
 */
public final class FabricatorRecipes {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("industrial_facilities", "fabricator");
	public static final RecipeSerializer<FabricatorRecipe> SERIALIZER = new FabricatorRecipe.Serializer();
	/**
	 * Anonymous type whose only behaviour is to print as the id, e.g.
	 * industrial_facilities:fabricator in logs and error messages.
	 */
	public static final RecipeType<FabricatorRecipe> TYPE = new RecipeType<>() {
		@Override
		public String toString() {
			return ID.toString();
		}
	};
	public static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "industrial_facilities");
	public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "industrial_facilities");

	static {
		// The suppliers hand back the very instances held in TYPE and SERIALIZER. Code that
		// compares a recipe's type against TYPE therefore matches what the registry holds.
		TYPES.register(ID.getPath(), () -> TYPE);
		SERIALIZERS.register(ID.getPath(), () -> SERIALIZER);
	}

	private FabricatorRecipes() {
	}

	/**
	 * Every loaded Fabricator recipe, sorted by recipe id so the server and the client list them in
	 * the same order.
	 */
	public static List<RecipeHolder<FabricatorRecipe>> all(Level level) {
		// The recipe manager is read on each call and nothing is cached, so a reload of recipes
		// shows up on the next call.
		return level.getRecipeManager().getAllRecipesFor(TYPE).stream()
				.sorted(Comparator.comparing(RecipeHolder::id))
				.toList();
	}
}
