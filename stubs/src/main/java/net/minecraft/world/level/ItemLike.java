package net.minecraft.world.level;

// Stand-in for Minecraft's ItemLike, written for this project from the way the mod calls it.

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
