package fr.calvotia.industrialfacilities.init;

import fr.calvotia.industrialfacilities.client.gui.AirlockControllerGUIScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(value = Dist.CLIENT)
public class IndustrialFacilitiesModScreens {
	@SubscribeEvent
	public static void clientLoad(RegisterMenuScreensEvent event) {
		// Binds the airlock menu type to its screen. Client-only, so the screen class never loads
		// on a server.
		event.register(IndustrialFacilitiesModMenus.AIRLOCK_CONTROLLER_GUI.get(),
				AirlockControllerGUIScreen::new);
	}

	/**
	 * Implementers receive elementState as Object and must cast it themselves.
	 */
	public interface ScreenAccessor {
		void updateMenuState(int elementType, String name, Object elementState);
	}
}
