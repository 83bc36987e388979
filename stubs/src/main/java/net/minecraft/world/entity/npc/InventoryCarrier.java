// Stand-in for Minecraft's InventoryCarrier, written for this project from the way the mod calls it.
package net.minecraft.world.entity.npc;

import net.minecraft.world.SimpleContainer;

/** A mob that carries an inventory (villagers, allays...). */
public interface InventoryCarrier {
    SimpleContainer getInventory();
}
