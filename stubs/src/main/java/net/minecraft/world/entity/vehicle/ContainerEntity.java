// Stand-in for Minecraft's ContainerEntity, written for this project from the way the mod calls it.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** An entity that is a container (chest minecarts and boats). */
public interface ContainerEntity extends Container {
    NonNullList<ItemStack> getItemStacks();
}
