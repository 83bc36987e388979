// Stand-in for Minecraft's Containers, written for this project from the way the mod calls it.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spills stacks into the world as item entities. */
public final class Containers {
    /**
     * Unlike Minecraft, the pieces land exactly at x, y, z in full-stack chunks, with no random
     * scatter or motion.
     */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (level.isClientSide()) return;
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize()));
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);
        }
    }
}
