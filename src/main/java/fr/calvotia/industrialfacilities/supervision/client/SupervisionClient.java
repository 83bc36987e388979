/*
 * Client-only event subscriber for the industrial_facilities mod. It registers the supervision
 * menu's screen and the supervision block entity renderer. During client setup it installs the
 * receiver for incoming supervision packets.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import fr.calvotia.industrialfacilities.supervision.SupervisionContent;
import fr.calvotia.industrialfacilities.supervision.SupervisionMenu;
import fr.calvotia.industrialfacilities.supervision.SupervisionPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class SupervisionClient {
    @SubscribeEvent public static void screens(RegisterMenuScreensEvent event) {
        event.register(SupervisionContent.MENU, SupervisionScreen::new);
    }

    @SubscribeEvent public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(SupervisionContent.TYPE, SupervisionRenderer::new);
    }

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // Packets reach the menu only while the local player has a SupervisionMenu open; otherwise
        // they are ignored.
        SupervisionPackets.receiver = packet -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && player.containerMenu instanceof SupervisionMenu menu) menu.receive(packet);
        };
    }
}
