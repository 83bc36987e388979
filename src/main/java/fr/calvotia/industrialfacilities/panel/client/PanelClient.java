/*
 * Client-only event subscriber that binds the panel menu type to PanelScreen and the panel block
 * entity type to PanelRenderer.
 */
package fr.calvotia.industrialfacilities.panel.client;

import fr.calvotia.industrialfacilities.panel.PanelContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class PanelClient {
    private PanelClient() {
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // PanelScreen is built from the menu, player inventory and title each time this menu opens
        // on the client.
        event.register(PanelContent.MENU, PanelScreen::new);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(PanelContent.TYPE, PanelRenderer::new);
    }
}
