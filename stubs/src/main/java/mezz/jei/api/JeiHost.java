package mezz.jei.api;

// Stand-in for JEI's plugin loading (not a JEI class), written for this project from the way the mod calls JEI.

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.world.item.ItemStack;

/**
 * What JEI does with the mods' plugins once the player is in a world: every @JeiPlugin class is
 * built, then all plugins register their categories, then their recipes, then their catalysts.
 * The categories, recipes and catalysts stay readable here.
 */
public final class JeiHost {
    private static final List<IModPlugin> PLUGINS = new ArrayList<>();
    private static final Map<RecipeType<?>, IRecipeCategory<?>> CATEGORIES = new LinkedHashMap<>();
    private static final Map<RecipeType<?>, List<Object>> RECIPES = new LinkedHashMap<>();
    private static final Map<RecipeType<?>, List<ItemStack>> CATALYSTS = new LinkedHashMap<>();

    /** Loads the plugins among these classes (those marked @JeiPlugin), forgetting any earlier load. */
    public static void load(Collection<Class<?>> classes) {
        PLUGINS.clear();
        CATEGORIES.clear();
        RECIPES.clear();
        CATALYSTS.clear();
        for (Class<?> type : classes) {
            if (!type.isAnnotationPresent(JeiPlugin.class)) continue;
            // A plugin that cannot be built, or that throws while registering, stops the whole
            // load here, whereas JEI logs errors from a plugin and carries on with the others.
            try {
                PLUGINS.add((IModPlugin) type.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot build JEI plugin " + type.getName(),
                        e instanceof InvocationTargetException target ? target.getCause() : e);
            }
        }
        IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration();
        PLUGINS.forEach(plugin -> plugin.registerCategories(categories));
        IRecipeRegistration recipes = new IRecipeRegistration();
        PLUGINS.forEach(plugin -> plugin.registerRecipes(recipes));
        IRecipeCatalystRegistration catalysts = new IRecipeCatalystRegistration();
        PLUGINS.forEach(plugin -> plugin.registerRecipeCatalysts(catalysts));
    }

    public static void addCategory(IRecipeCategory<?> category) {
        if (CATEGORIES.putIfAbsent(category.getRecipeType(), category) != null) {
            throw new IllegalArgumentException("Duplicate JEI category " + category.getRecipeType().getUid());
        }
    }

    public static <T> void addRecipes(RecipeType<T> type, List<T> recipes) {
        if (!CATEGORIES.containsKey(type)) throw new IllegalArgumentException("No JEI category for " + type.getUid());
        RECIPES.computeIfAbsent(type, t -> new ArrayList<>()).addAll(recipes);
    }

    public static void addCatalyst(RecipeType<?> type, ItemStack catalyst) {
        if (!CATEGORIES.containsKey(type)) throw new IllegalArgumentException("No JEI category for " + type.getUid());
        CATALYSTS.computeIfAbsent(type, t -> new ArrayList<>()).add(catalyst);
    }

    public static Collection<IRecipeCategory<?>> categories() { return CATEGORIES.values(); }

    @SuppressWarnings("unchecked")
    public static <T> List<T> recipes(RecipeType<T> type) { return (List<T>) RECIPES.getOrDefault(type, List.of()); }

    public static List<ItemStack> catalysts(RecipeType<?> type) { return CATALYSTS.getOrDefault(type, List.of()); }
}
