/*
 * Holds the labels and order of the Fabricator tabs, taken from defaults or parsed from JSON, and
 * builds the tab list from a collection of recipe category ids; validId is also the rule recipe
 * categories must pass.
 */
package fr.calvotia.industrialfacilities.fabricator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.GsonHelper;

/** Data-driven, display-only Fabricator tab names and ordering. */
public record FabricatorCategoryConfig(String allLabel, String uncategorizedLabel,
		List<FabricatorCategoryConfig.Category> categories) {
	public record Category(String id, String label, int order) {
	}

	/**
	 * Keeps an unmodifiable copy of the list.
	 */
	public FabricatorCategoryConfig {
		categories = List.copyOf(categories);
	}

	/**
	 * An id has 1 to 64 characters, each a lowercase letter, digit, underscore, dot, slash or
	 * hyphen.
	 */
	public static boolean validId(String id) {
		return id != null && id.matches("[a-z0-9_./-]{1,64}");
	}

	public static FabricatorCategoryConfig defaults() {
		return new FabricatorCategoryConfig("Toutes", "Autres", List.of(
				new Category("panels", "Panneaux", 10),
				new Category("blocks", "Blocs", 20),
				new Category("machines", "Machines", 30)));
	}

	public static FabricatorCategoryConfig parse(JsonElement input) {
		JsonObject root = GsonHelper.convertToJsonObject(input, "categories config");
		// Both labels fall back to defaults when absent, but they may not be blank.
		String allLabel = GsonHelper.getAsString(root, "all_label", "Toutes");
		String otherLabel = GsonHelper.getAsString(root, "uncategorized_label", "Autres");
		if (allLabel.isBlank() || otherLabel.isBlank())
			throw new IllegalArgumentException("Category labels must not be blank");
		List<Category> categories = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (JsonElement entry : GsonHelper.getAsJsonArray(root, "categories")) {
			JsonObject object = GsonHelper.convertToJsonObject(entry, "category");
			String id = GsonHelper.getAsString(object, "id");
			String label = GsonHelper.getAsString(object, "label");
			// Ids must be valid and unique and labels non-blank; the first bad entry aborts the
			// whole parse.
			if (!validId(id) || !ids.add(id) || label.isBlank())
				throw new IllegalArgumentException("Invalid or duplicate category: " + id);
			// A missing order defaults to the entry's index, for example 2 for the third entry.
			categories.add(new Category(id, label, GsonHelper.getAsInt(object, "order", categories.size())));
		}
		// List.sort is stable, so entries with equal orders keep their file order.
		categories.sort(Comparator.comparingInt(Category::order));
		return new FabricatorCategoryConfig(allLabel, otherLabel, categories);
	}

	/**
	 * Always starts with “*”, then the configured categories, then the
	 * unconfigured recipe categories sorted by id.
	 */
	public List<Category> tabs(Collection<String> recipeCategories) {
		List<Category> result = new ArrayList<>();
		result.add(new Category("*", allLabel, Integer.MIN_VALUE));
		result.addAll(categories);
		// Includes "*", so a recipe category never duplicates the all tab or a configured tab.
		Set<String> configured = new HashSet<>();
		for (Category category : result)
			configured.add(category.id());
		// Leftover ids appear once each, in alphabetical order, labelled by their raw id except
		// "uncategorized", which uses uncategorizedLabel.
		recipeCategories.stream().distinct().sorted()
				.filter(id -> !configured.contains(id))
				.forEach(id -> result.add(new Category(id, id.equals("uncategorized")
						? uncategorizedLabel : id, Integer.MAX_VALUE)));
		return List.copyOf(result);
	}
}
