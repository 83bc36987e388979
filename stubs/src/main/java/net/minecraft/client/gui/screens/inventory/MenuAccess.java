package net.minecraft.client.gui.screens.inventory;

// Stand-in for Minecraft's MenuAccess, written for this project from the way the mod calls it.

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
