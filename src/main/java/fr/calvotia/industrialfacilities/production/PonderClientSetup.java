/*
 * Registers ProductionPonderScenes during client setup, but only when a mod with id "ponder" is
 * loaded; enqueueWork runs the registration on the main thread.
 */
package fr.calvotia.industrialfacilities.production;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class PonderClientSetup {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        if (ModList.get().isLoaded("ponder")) event.enqueueWork(ProductionPonderScenes::register);
    }
}
