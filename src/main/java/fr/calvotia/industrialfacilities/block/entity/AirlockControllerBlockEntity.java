/*
 * Defines the airlock controller's block entity, a container with zero slots. Every insert,
 * extract and side query refuses items, and setItems throws away the list it is given. When loaded
 * on the server, it schedules the controller block's first tick after
 * AirlockControllerBlock.TICK_RATE ticks. The full saved data is sent in the update tag and
 * packet. createMenu builds AirlockControllerGUIMenu from a buffer holding only the block
 * position.
 */
package fr.calvotia.industrialfacilities.block.entity;

import fr.calvotia.industrialfacilities.block.AirlockControllerBlock;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlockEntities;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Conteneur sans slot. Every airlock setting (flags, range, access list, seal and frame
 * positions) lives in the persistent data, which is saved with the entity and sent to clients in
 * the update tag.
 */
public class AirlockControllerBlockEntity extends RandomizableContainerBlockEntity implements WorldlyContainer {

	/**
	 * Always empty; getItems returns this list, so the base class saves and loads no items.
	 */
	private NonNullList<ItemStack> stacks = NonNullList.create();

	public AirlockControllerBlockEntity(BlockPos pos, BlockState blockState) {
		super(IndustrialFacilitiesModBlockEntities.AIRLOCK_CONTROLLER.get(), pos, blockState);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Starts the automation cycle of a placed or reloaded controller; the block's tick then
		// reschedules itself. A tick already scheduled for this block and position is not doubled.
		if (level != null && !level.isClientSide)
			level.scheduleTick(worldPosition, getBlockState().getBlock(), AirlockControllerBlock.TICK_RATE);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		// create takes its data from getUpdateTag, so block updates send clients the whole saved
		// entity, persistent data included.
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The full metadata adds the entity's id and position to the saved fields, for the update
		// tag sent to clients.
		return saveWithFullMetadata(registries);
	}

	@Override
	protected Component getDefaultName() {
		return Component.translatable("container.industrial_facilities.airlock_controller");
	}

	@Override
	protected AbstractContainerMenu createMenu(int id, Inventory playerInventory) {
		// The server menu is built from the same data the client receives: the position.
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		buffer.writeBlockPos(worldPosition);
		return new AirlockControllerGUIMenu(id, playerInventory, buffer);
	}

	@Override
	public int getContainerSize() {
		// Zero slots, so there is no valid index to read from or write to.
		return 0;
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		return stacks;
	}

	@Override
	protected void setItems(NonNullList<ItemStack> stacks) {
		// The given list is ignored and a new empty list is used, so items from loaded data never
		// appear.
		this.stacks = NonNullList.create();
	}

	@Override
	public boolean canPlaceItem(int index, ItemStack stack) {
		// No item may go into any slot, whoever asks.
		return false;
	}

	@Override
	public int[] getSlotsForFace(Direction side) {
		// No side gives access to any slot, so hoppers and pipes find nothing here.
		return new int[0];
	}

	@Override
	public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction side) {
		// Refused for every side and stack, along with the empty slot list above.
		return false;
	}

	@Override
	public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
		// Nothing can be pulled out through any face.
		return false;
	}
}
