/*
 * Registers the camera menu type and opens it for players on the server. The type is built from
 * the buffer constructor, so the client menu is rebuilt from the mode and position that each open
 * method writes, while the server menu is built by the provider around the terminal or camera.
 * Both open methods check ownership and that the entity is still the one at its position, and
 * return silently otherwise.
 */
package fr.calvotia.industrialfacilities.camera.ui;

import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class CameraMenus {
	/**
	 * Null until the menu registry event has run.
	 */
	public static MenuType<CameraMenu> TYPE;

	public static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("industrial_facilities",
				path);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.MENU, helper -> {
			TYPE = IMenuTypeExtension.create(CameraMenu::new);
			helper.register(id("camera_control"), TYPE);
		});
	}

	public static void open(Player player,
			CameraTerminalEntity terminal) {
		// Opening a terminal requires a server player in the same level who owns it and may
		// interact with it, and the position must still resolve to this terminal.
		if (!(player instanceof ServerPlayer serverPlayer)
				|| terminal.getLevel() != player.level() || !terminal.isOwner(player)
				|| AccessTerminalEntity.resolve(player.level(),
				terminal.getBlockPos()) != terminal || !terminal.canInteract(player))
			return;
		serverPlayer.openMenu(
				new SimpleMenuProvider((id, inventory, unused) -> new CameraMenu(id,
						inventory, terminal),
						Component.translatable(
								"gui.industrial_facilities.camera.terminal")),
				(RegistryFriendlyByteBuf buffer) -> CameraMenu.writeOpening(buffer,
						CameraMenu.PROGRAM, terminal.getBlockPos()));
	}

	public static void openCamera(Player player,
			SecurityCameraEntity camera) {
		// A camera opens only for its creator; a camera with a null creator opens for nobody.
		if (!(player instanceof ServerPlayer serverPlayer)
				|| camera.getLevel() != player.level() || camera.creator == null
				|| !camera.creator.equals(player.getUUID()) || player.level()
				.getBlockEntity(camera.getBlockPos()) != camera)
			return;
		serverPlayer.openMenu(
				new SimpleMenuProvider((id, inventory, unused) -> new CameraMenu(id,
						inventory, camera),
						Component.translatable(
								"gui.industrial_facilities.camera.settings")),
				(RegistryFriendlyByteBuf buffer) -> CameraMenu.writeOpening(buffer,
						CameraMenu.CAMERA, camera.getBlockPos()));
	}

	private CameraMenus() {
	}
}
