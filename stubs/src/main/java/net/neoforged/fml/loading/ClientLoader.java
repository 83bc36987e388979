// Stand-in for NeoForge's client loading, written for this project from the way the mod calls it.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/** The client's loading, around client setup, on the mod bus. */
final class ClientLoader {
    /**
     * Before client setup: reload listeners, key mappings, colours, models, renderers and
     * decorations register; the client resources (the class path's assets, then the packs the mod
     * adds) are loaded through the reload listeners; the shaders register.
     */
    static void load(IEventBus modBus) {
        modBus.post(new RegisterClientReloadListenersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterColorHandlersEvent.Block());
        modBus.post(new ModelEvent.RegisterAdditional());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterItemDecorationsEvent());
        List<PackResources> packs = new ArrayList<>();
        for (Path root : ClassPathResources.roots(PackType.CLIENT_RESOURCES.getDirectory()))
            packs.add(new PathPackResources(new PackLocationInfo("mod_resources", Component.literal("Mod resources"), PackSource.BUILT_IN, Optional.empty()), root));
        for (Pack pack : modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES)).findPacks()) packs.add(pack.open());
        // Minecraft's reloadResourcePacks takes no argument and reads its own pack repository;
        // here the caller hands it the assembled packs.
        Minecraft.getInstance().reloadResourcePacks(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs)).join();
        modBus.post(new RegisterShadersEvent());
    }

    /** After client setup: the menu screens. */
    static void afterSetup(IEventBus modBus) {
        modBus.post(new RegisterMenuScreensEvent());
    }
}
