package fr.calvotia.industrialfacilities.world.inventory;

import fr.calvotia.industrialfacilities.block.entity.FabricatorBlockEntity;
import fr.calvotia.industrialfacilities.fabricator.FabricatorCrafting;
import fr.calvotia.industrialfacilities.fabricator.FabricatorLayout;
import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipe;
import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipes;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public class FabricatorGUIMenu extends AbstractContainerMenu {
	public final Inventory inventory;
	public final BlockPos position;
	private final FabricatorBlockEntity machine;
	public static final int CRAFT_ONE = 0, CRAFT_SIXTEEN = 1, CRAFT_STACK = 2;

	public FabricatorGUIMenu(int id, Inventory inventory, FriendlyByteBuf extraData) {
		this(id, inventory, extraData.readBlockPos());
	}

	public FabricatorGUIMenu(int id, Inventory inventory, BlockPos position) {
		super(IndustrialFacilitiesModMenus.FABRICATOR_GUI.get(), id);
		this.inventory = inventory;
		this.position = position;
		// Null when no fabricator is at the position, which makes stillValid fail on the server.
		machine = inventory.player.level().getBlockEntity(position) instanceof FabricatorBlockEntity be ? be : null;
		// Menu slots 0–26 are the main inventory (container slots 9–35) and 27–35 the hotbar
		// (0–8). quickMoveStack and layoutClientSlots depend on this order.
		for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, 9 + row * 9 + column, 139 + column * 18, 224 + row * 18));
		for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 139 + column * 18, 282));
	}

	/** Client only: moves the player inventory slots to the positions of the given screen layout,
	 * replacing each moved slot with a copy that keeps its index.
	 * @param layout the screen's computed player-slot placement */
	public void layoutClientSlots(FabricatorLayout layout) {
		// Slot positions matter only to the client screen.
		if (!inventory.player.level().isClientSide()) return;
		for (int index = 0; index < slots.size(); index++) {
			Slot old = slots.get(index);
			// For example, index 30 is hotbar column 3.
			int column = index < 27 ? index % 9 : index - 27, x = layout.inventoryX() + column * 18;
			int y = index < 27 ? layout.inventoryY() + index / 9 * 18 : layout.hotbarY();
			if (old.x == x && old.y == y) continue;
			// A copy is made rather than moving the slot, and it keeps the old menu index so slot
			// numbering in sync and clicks stays the same.
			Slot updated = new Slot(inventory, old.getContainerSlot(), x, y);
			updated.index = old.index;
			slots.set(index, updated);
		}
	}

	/** @return every loaded fabricator recipe */
	public List<RecipeHolder<FabricatorRecipe>> recipes() {
		return FabricatorRecipes.all(inventory.player.level());
	}

	/** @param recipe the selected recipe
	 * @param batches the repeated amount
	 * @return the live availability calculated from this player's inventory */
	public FabricatorCrafting.Status status(FabricatorRecipe recipe, int batches) {
		return FabricatorCrafting.plan(inventory, recipe, batches).status();
	}

	/** @implNote The server never trusts a client-supplied recipe object. It verifies the menu,
	 * the allowed batch amounts and a loaded recipe holder before crafting.
	 * @param player must be this menu's inventory owner
	 * @param key the selected recipe identifier
	 * @param batches 1, 16, or 64 */
	public void fabricate(Player player, ResourceLocation key, int batches) {
		// Ignores client calls, stale or closed menus, and any batch amount other than 1, 16 or
		// 64.
		if (player.level().isClientSide() || player.containerMenu != this || !stillValid(player) || batches != 1 && batches != 16 && batches != 64) return;
		// The key must resolve to a loaded FabricatorRecipe; otherwise nothing is crafted.
		if (!(player.level().getRecipeManager().byKey(key).orElse(null) instanceof RecipeHolder<?> holder) || !(holder.value() instanceof FabricatorRecipe recipe)) return;
		if (FabricatorCrafting.craft(inventory, recipe, batches)) {
			player.level().playSound(null, position, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS, .7F, .8F);
			// Sends the changed inventory to the client at once.
			broadcastChanges();
		}
	}

	@Override
	public boolean stillValid(Player player) {
		Level level = player.level();
		// The client always keeps the menu open; only the server decides when it closes.
		if (level.isClientSide()) return true;
		// 64.0 is a reach of 8 blocks, squared, measured from the block centre.
		return player == inventory.player && player.isAlive() && level.hasChunkAt(position) && machine != null && !machine.isRemoved() && level.getBlockEntity(position) == machine && level.getBlockState(position).is(IndustrialFacilitiesModBlocks.FABRICATOR.get()) && player.distanceToSqr(position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D) <= 64.0D;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem(), copy = stack.copy();
		// Shift-click moves main inventory to hotbar and hotbar to main inventory. There are no
		// machine slots to move into.
		if (index < 27 ? !moveItemStackTo(stack, 27, 36, false) : !moveItemStackTo(stack, 0, 27, false)) return ItemStack.EMPTY;
		// After a partial move the slot keeps the remainder and is marked changed.
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
		slot.onTake(player, stack);
		return copy;
	}
}
