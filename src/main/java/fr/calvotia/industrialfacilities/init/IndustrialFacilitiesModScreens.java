package fr.calvotia.industrialfacilities.init;

import fr.calvotia.industrialfacilities.client.gui.AirlockControllerGUIScreen;
import fr.calvotia.industrialfacilities.client.gui.FabricatorGUIScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(value = Dist.CLIENT)
public class IndustrialFacilitiesModScreens {
	@SubscribeEvent
	public static void clientLoad(RegisterMenuScreensEvent event) {
		// Binds the airlock and fabricator menu types to their screens. Client-only, so the screen
		// classes never load on a server.
		event.register(IndustrialFacilitiesModMenus.AIRLOCK_CONTROLLER_GUI.get(),
				AirlockControllerGUIScreen::new);
		event.register(IndustrialFacilitiesModMenus.FABRICATOR_GUI.get(), FabricatorGUIScreen::new);
	}

	/**
	 * Implementers receive elementState as Object and must cast it themselves.
	 */
	public interface ScreenAccessor {
		void updateMenuState(int elementType, String name, Object elementState);
	}
}
