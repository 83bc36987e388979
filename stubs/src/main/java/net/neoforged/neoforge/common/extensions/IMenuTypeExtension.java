// Stand-in for NeoForge's IMenuTypeExtension, written for this project from the way the mod calls it.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/**
 * Menu types whose client menu is built from the extra data the server wrote when it opened the
 * menu. {@link MenuType} implements it.
 */
public interface IMenuTypeExtension<T extends AbstractContainerMenu> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory, FeatureFlags.DEFAULT_FLAGS);
    }

    /** Builds the client menu from the opening data. */
    T create(int windowId, Inventory playerInventory, RegistryFriendlyByteBuf extraData);
}
