// Stand-in for Minecraft's ItemLike, written for this project from the way the mod calls it.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
