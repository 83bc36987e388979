/*
 * Lets a player edit the badges stored inside a wallet item held in the selected hotbar slot or
 * the offhand. On the server, the wallet's stored items are copied into a ten-slot container.
 * Every later change to that container writes the whole list back into the wallet's CONTAINER
 * component through save. The client constructor receives only the wallet's inventory index, so it
 * never reads or writes the item. The ten badge slots are added before the player slots, so menu
 * indices 0 to 9 are badges; clicked and quickMoveStack both depend on that order.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.item.BadgeWalletItem;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public final class BadgeWalletMenu extends AbstractContainerMenu {
	/**
	 * Inventory index of the offhand. stillValid lets the wallet sit here without being the
	 * selected hotbar slot.
	 */
	public static final int OFFHAND_SLOT = 40;
	private static final int CAPACITY = 10;

	private final Inventory inventory;
	private final int walletSlot;
	private final ItemStack wallet;
	private final SimpleContainer badges = new SimpleContainer(CAPACITY);
	/**
	 * Last CONTAINER value loaded or written by this menu. stillValid compares it with the wallet,
	 * so an edit made outside the menu invalidates the menu instead of being overwritten by it.
	 */
	private ItemContainerContents lastSaved;

	public BadgeWalletMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
		// Client-side factory: only the wallet's index is read, the stack is EMPTY, and the badge
		// slots are filled by normal menu sync rather than from the item.
		this(containerId, inventory, buffer.readVarInt(), ItemStack.EMPTY);
	}

	public BadgeWalletMenu(int containerId, Inventory inventory, int walletSlot, ItemStack wallet) {
		super(AccessMenus.WALLET_TYPE, containerId);
		this.inventory = inventory;
		this.walletSlot = walletSlot;
		this.wallet = wallet;
		this.lastSaved = wallet.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
		if (!inventory.player.level().isClientSide()) {
			NonNullList<ItemStack> stored = BadgeWalletItem.contents(wallet);
			// Relies on contents returning at least CAPACITY entries.
			for (int index = 0; index < CAPACITY; index++)
				this.badges.setItem(index, stored.get(index));
			// The listener is added after the load loop, so filling the slots does not trigger
			// save. From then on, every slot change writes the wallet back.
			this.badges.addListener(container -> save());
		}

		// Two rows of five: index 7 gives x = 44 + 2*18 = 80 and y = 25 + 18 = 43. Each slot holds
		// a single accepted badge.
		for (int index = 0; index < CAPACITY; index++)
			this.addSlot(new Slot(this.badges, index, 44 + (index % 5) * 18, 25 + (index / 5) * 18) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					return BadgeWalletItem.accepts(stack);
				}

				@Override
				public int getMaxStackSize() {
					return 1;
				}
			});

		// Main inventory indices 9 to 35 become menu slots 10 to 36, then hotbar indices 0 to 8
		// become menu slots 37 to 45.
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 9; column++)
				addPlayerSlot(9 + column + row * 9, 8 + column * 18, 82 + row * 18);
		for (int column = 0; column < 9; column++)
			addPlayerSlot(column, 8 + column * 18, 140);
	}

	private void addPlayerSlot(int index, int x, int y) {
		// Locks the slot holding the wallet, so the exact stack the menu depends on cannot be
		// taken or replaced. An offhand wallet (index 40) has no slot in this menu.
		addSlot(new Slot(inventory, index, x, y) {
			@Override
			public boolean mayPickup(Player player) {
				return this.getContainerSlot() != walletSlot;
			}

			@Override
			public boolean mayPlace(ItemStack stack) {
				return this.getContainerSlot() != walletSlot;
			}
		});
	}

	private void save() {
		// Returning when invalid keeps a moved or externally edited wallet from being overwritten
		// with this menu's copy.
		if (!stillValid(inventory.player)) return;
		NonNullList<ItemStack> stored = NonNullList.withSize(CAPACITY, ItemStack.EMPTY);
		for (int index = 0; index < CAPACITY; index++)
			stored.set(index, badges.getItem(index));
		ItemContainerContents updated = ItemContainerContents.fromItems(stored);
		wallet.set(DataComponents.CONTAINER, updated);
		lastSaved = updated;
		inventory.setChanged();
	}

	@Override
	public boolean stillValid(Player player) {
		if (player.level().isClientSide())
			return true;
		// The identity check and the lastSaved comparison catch the wallet being swapped, split or
		// edited elsewhere. The server closes the menu once this returns false.
		return player == inventory.player && player.isAlive()
				&& inventory.getItem(walletSlot) == wallet && wallet.getCount() == 1
				&& wallet.getItem() instanceof BadgeWalletItem
				&& (walletSlot == OFFHAND_SLOT || inventory.selected == walletSlot)
				&& lastSaved.equals(wallet.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY));
	}

	@Override
	public void clicked(int slotId, int button, ClickType type, Player player) {
		if (!stillValid(player)) return;
		// For SWAP the button is the hotbar index, or 40 for the offhand, so this blocks
		// number-key and offhand swaps with the wallet's slot.
		if (type == ClickType.SWAP && button == walletSlot) return;
		// Clicks on the player slot holding the wallet are ignored. The lower bound skips badge
		// slots, whose container indices 0 to 9 can equal a hotbar walletSlot: walletSlot 3 blocks
		// menu slot 40, not badge slot 3.
		if (slotId >= CAPACITY && slotId < slots.size()
				&& slots.get(slotId).getContainerSlot() == walletSlot)
			return;
		super.clicked(slotId, button, type, player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (index < 0 || index >= slots.size() || !stillValid(player))
			return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		// mayPickup stops the wallet itself from being shift-clicked.
		if (!slot.hasItem() || !slot.mayPickup(player))
			return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		if (index < CAPACITY) {
			// Badges go to the player slots, searched from the end so the hotbar fills first.
			// Other stacks go to the badge slots only if the wallet accepts them.
			if (!moveItemStackTo(stack, CAPACITY, slots.size(), true))
				return ItemStack.EMPTY;
		} else if (!BadgeWalletItem.accepts(stack) || !moveItemStackTo(stack, 0, CAPACITY, false)) {
			return ItemStack.EMPTY;
		}
		// Both branches mark the slot changed, which for a badge slot fires the container listener
		// and saves the wallet.
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(player, stack);
		return original;
	}
}
