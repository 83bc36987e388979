// Stand-in for NeoForge's IItemHandler, written for this project from the way the mod calls it.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Slotted item storage exposed as a capability. */
public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not modify it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts the stack; returns the remainder that did not fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Extracts up to {@code amount} items; returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
