/*
 * A block entity that acts as a container holding no items at all. It reports zero slots, keeps an
 * always-empty stack list and refuses every placement and face query, so its only working parts
 * are the translated default name and opening the fabricator menu for the block's position.
 */
package fr.calvotia.industrialfacilities.block.entity;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlockEntities;
import fr.calvotia.industrialfacilities.world.inventory.FabricatorGUIMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Conteneur sans slot.
 * Pas d'insertion par hopper/automation, pas d'accès via les slots d'interface.
 */
public class FabricatorBlockEntity extends RandomizableContainerBlockEntity implements WorldlyContainer {

	private NonNullList<ItemStack> stacks = NonNullList.create();

	public FabricatorBlockEntity(BlockPos pos, BlockState blockState) {
		super(IndustrialFacilitiesModBlockEntities.FABRICATOR.get(), pos,
				blockState);
	}

	@Override
	protected Component getDefaultName() {
		return Component
				.translatable("container.industrial_facilities.fabricator");
	}

	@Override
	protected AbstractContainerMenu createMenu(int id, Inventory playerInventory) {
		// The menu is given the block position rather than this container, so it works from the
		// location and not from any slots here.
		return new FabricatorGUIMenu(id, playerInventory, this.worldPosition);
	}

	@Override
	public int getContainerSize() {
		return 0;
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		return stacks;
	}

	@Override
	protected void setItems(NonNullList<ItemStack> stacks) {
		// The incoming list is ignored and replaced with a new empty one, so stacks handed in when
		// the entity is loaded are dropped and getItems keeps returning an empty list.
		this.stacks = NonNullList.create();
	}

	@Override
	public boolean canPlaceItem(int i, ItemStack s) {
		return false;
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		return new int[0];
	}

	@Override
	public boolean canPlaceItemThroughFace(int index, ItemStack itemstack, Direction side) {
		return false;
	}

	@Override
	public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
		return false;
	}

}
