/*
 * Simulates a Fabricator craft of 1 to 64 batches on copies of inventory slots 0 to 35. Materials
 * are taken first, then the output is stacked in, and only when both succeed does craft write the
 * simulated slots back to the real inventory. plan alone reports why a craft cannot run and leaves
 * the inventory unchanged.
 */
package fr.calvotia.industrialfacilities.fabricator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Authoritative, atomic planning for the Fabricator. A batch is accepted only
 * when every material and the complete output fit in a simulated inventory
 * containing the 9 hotbar slots and 27 storage slots. Armor, offhand and the
 * crafting grid remain untouched.
 */
public final class FabricatorCrafting {
	private static final int STORAGE_SLOTS = 36;
	private static final int MAX_BATCHES = 64;

	public enum Status {
		READY,
		MISSING_MATERIALS,
		INVENTORY_FULL
	}

	public record Plan(Status status, List<ItemStack> inventory) {
	}

	private FabricatorCrafting() {
	}

	public static int count(Inventory inventory, Item item) {
		int total = 0;
		for (int slot = 0; slot < STORAGE_SLOTS; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (stack.is(item))
				total += stack.getCount();
		}
		return total;
	}

	/**
	 * Works on copies, so a failed plan changes nothing and returns an empty list. Amounts scale
	 * by batches: a recipe needing 3 of an item at 4 batches takes 12.
	 */
	public static Plan plan(Inventory inventory, FabricatorRecipe recipe, int batches) {
		if (batches < 1 || batches > MAX_BATCHES)
			throw new IllegalArgumentException("Invalid batch size");
		List<ItemStack> after = new ArrayList<>(STORAGE_SLOTS);
		for (int slot = 0; slot < STORAGE_SLOTS; slot++)
			after.add(inventory.getItem(slot).copy());
		// requirements has already merged repeated materials, so each item is taken once for its
		// full total.
		for (Map.Entry<Item, Integer> material : recipe.requirements().entrySet()) {
			if (!consumeMaterial(after, material.getKey(), material.getValue() * batches))
				return new Plan(Status.MISSING_MATERIALS, List.of());
		}
		// The output is stored after consumption, so slots emptied by materials can receive it.
		ItemStack output = recipe.output();
		if (!storeOutput(after, output, output.getCount() * batches))
			return new Plan(Status.INVENTORY_FULL, List.of());
		return new Plan(Status.READY, after);
	}

	/**
	 * Takes from the lowest slots first, hotbar before storage.
	 */
	private static boolean consumeMaterial(List<ItemStack> stacks, Item material, int remaining) {
		for (int slot = 0; slot < stacks.size() && remaining > 0; slot++) {
			ItemStack stack = stacks.get(slot);
			if (stack.is(material)) {
				int taken = Math.min(stack.getCount(), remaining);
				stack.shrink(taken);
				remaining -= taken;
			}
		}
		return remaining <= 0;
	}

	/**
	 * First tops up stacks with the same item and components, then starts new stacks in empty
	 * slots, each capped at the max stack size. For 20 outputs with 60 of 64 already present, 4
	 * join that stack and 16 fill the first empty slot.
	 */
	private static boolean storeOutput(List<ItemStack> stacks, ItemStack output, int remaining) {
		for (ItemStack stack : stacks) {
			if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, output)) {
				int freeSpace = Math.max(0, stack.getMaxStackSize() - stack.getCount());
				int added = Math.min(remaining, freeSpace);
				stack.grow(added);
				remaining -= added;
			}
		}
		for (int slot = 0; slot < stacks.size() && remaining > 0; slot++) {
			if (stacks.get(slot).isEmpty()) {
				int added = Math.min(remaining, output.getMaxStackSize());
				stacks.set(slot, output.copyWithCount(added));
				remaining -= added;
			}
		}
		return remaining == 0;
	}

	/** Atomically commits the plan only if it fully fits after consumption. */
	public static boolean craft(Inventory inventory, FabricatorRecipe recipe, int batches) {
		Plan plan = plan(inventory, recipe, batches);
		if (plan.status != Status.READY)
			return false;
		for (int slot = 0; slot < STORAGE_SLOTS; slot++)
			inventory.setItem(slot, plan.inventory.get(slot));
		inventory.setChanged();
		return true;
	}
}
