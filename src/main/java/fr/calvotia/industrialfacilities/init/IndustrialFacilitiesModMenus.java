/*
 * Registers the airlock controller and fabricator menu types and defines the MenuAccessor contract
 * for menus whose widgets are synced through MenuStateUpdateMessage. A widget change is first
 * written into the menu's own state map under a "type:name" key and then sent across. The message
 * handler on the receiving side writes the same key into its copy of the open menu, so the two
 * maps converge. On the client, the open screen can also be handed the value so it redraws.
 */
package fr.calvotia.industrialfacilities.init;

import fr.calvotia.industrialfacilities.network.MenuStateUpdateMessage;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;
import fr.calvotia.industrialfacilities.world.inventory.FabricatorGUIMenu;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class IndustrialFacilitiesModMenus {
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(Registries.MENU, "industrial_facilities");
	// Both client menus are built from the extra data written by openMenu: the controller or
	// fabricator position.
	public static final DeferredHolder<MenuType<?>, MenuType<AirlockControllerGUIMenu>> AIRLOCK_CONTROLLER_GUI = REGISTRY.register("airlock_controller_gui", () -> IMenuTypeExtension.create(AirlockControllerGUIMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<FabricatorGUIMenu>> FABRICATOR_GUI = REGISTRY.register("fabricator_gui", () -> IMenuTypeExtension.create(FabricatorGUIMenu::new));

	/**
	 * Menus whose widgets keep their values in a "type:name" keyed map, e.g. "2:slider_detect_range".
	 */
	public interface MenuAccessor {
		/**
		 * Mutable map written both by the default method below and by the message handler, always
		 * with the same key format.
		 */
		Map<String, Object> getMenuState();

		Map<Integer, Slot> getSlots();

		/**
		 * Stores the value locally, then sends it to the other side: a server player gets it from the
		 * server, a client player sends it to the server. needClientUpdate also passes it to the open
		 * screen on the client.
		 */
		default void sendMenuStateUpdate(Player player, int elementType, String name, Object elementState, boolean needClientUpdate) {
			// The same name under two element types gives two separate entries, e.g. 1:mode and
			// 2:mode. The handler on the other side builds the key in the identical way.
			getMenuState().put(elementType + ":" + name, elementState);
			// The ServerPlayer check comes first because only server players match it. A player
			// that is neither a ServerPlayer nor on the client side sends nothing and only updates
			// the local map.
			if (player instanceof ServerPlayer serverPlayer) {
				PacketDistributor.sendToPlayer(serverPlayer, new MenuStateUpdateMessage(elementType, name, elementState));
			} else if (player.level().isClientSide) {
				if (needClientUpdate && Minecraft.getInstance().screen instanceof IndustrialFacilitiesModScreens.ScreenAccessor accessor)
					accessor.updateMenuState(elementType, name, elementState);
				PacketDistributor.sendToServer(new MenuStateUpdateMessage(elementType, name, elementState));
			}
		}
	}
}
