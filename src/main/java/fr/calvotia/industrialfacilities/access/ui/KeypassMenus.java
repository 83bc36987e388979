/*
 * Registers the keypass menu type and opens the menu for a player. TYPE is assigned during menu
 * registration. open checks the device, an 8-block range and canInteract, and refuses manager
 * terminals to non-owners with an action-bar message. It then builds the server menu and writes
 * two booleans that the client constructor reads back in the same order.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.KeypassData;
import fr.calvotia.industrialfacilities.access.KeypassTerminalEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class KeypassMenus {
	public static final String KEY = "gui.industrial_facilities.keypass.";
	public static MenuType<KeypassMenu> TYPE;

	private KeypassMenus() {
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.MENU, helper -> {
			// KeypassMenu::new binds to the buffer constructor, which the client uses to build its
			// copy.
			TYPE = IMenuTypeExtension.create(KeypassMenu::new);
			helper.register(AccessMenus.id("keypass"), TYPE);
		});
	}

	public static void open(ServerPlayer player, KeypassTerminalEntity terminal) {
		// The device and range checks are the same as in KeypassMenu.stillValid.
		if (!KeypassData.validDevice(player, terminal) || player.distanceToSqr(terminal.getBlockPos().getCenter()) > 64D || !terminal.canInteract(player))
			return;
		if (terminal.manager() && !terminal.isOwner(player)) {
			player.displayClientMessage(Component.translatable(KEY + "link_denied"), true);
			return;
		}
		// The title key depends on whether the terminal is a manager. The booleans are written
		// manager first, then owner.
		player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new KeypassMenu(id, inventory, terminal), Component.translatable(KEY + (terminal.manager() ? "manager" : "reader"))), buffer -> {
			buffer.writeBoolean(terminal.manager());
			buffer.writeBoolean(terminal.isOwner(player));
		});
	}
}
