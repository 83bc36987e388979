/*
 * Loads the Fabricator categories JSON from client resources on each resource reload and publishes
 * the result through a static field read by current(). prepare reads and parses the file, then
 * apply swaps the result into current. A missing file resets to defaults, while any read or parse
 * exception keeps the configuration already in place. One instance is registered through the
 * RegisterClientReloadListenersEvent handler.
 */
package fr.calvotia.industrialfacilities.client.gui;

import com.google.gson.JsonParser;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;
import fr.calvotia.industrialfacilities.fabricator.FabricatorCategoryConfig;

import java.io.BufferedReader;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Client-side reload listener for the Fabricator categories file {@code fabricator/categories.json}. */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class FabricatorCategoryResources
        extends SimplePreparableReloadListener<FabricatorCategoryConfig> {

    public static final ResourceLocation FILE =
            ResourceLocation.fromNamespaceAndPath("industrial_facilities", "fabricator/categories.json");

    /**
     * Starts at defaults so current() has a value before the first reload. Only apply writes it.
     */
    private static FabricatorCategoryConfig current = FabricatorCategoryConfig.defaults();

    public static FabricatorCategoryConfig current() { return current; }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new FabricatorCategoryResources());
    }

    @Override
    protected FabricatorCategoryConfig prepare(ResourceManager resources, ProfilerFiller profiler) {
        try {
            Optional<Resource> resource = resources.getResource(FILE);
            // An absent file resets to defaults, even if an earlier reload had loaded custom
            // categories.
            if (resource.isEmpty()) return FabricatorCategoryConfig.defaults();
            try (BufferedReader reader = resource.get().openAsReader()) {
                // Parse errors thrown here, or inside FabricatorCategoryConfig.parse, fall through
                // to the catch below.
                return FabricatorCategoryConfig.parse(JsonParser.parseReader(reader));
            }
        } catch (Exception error) {
            IndustrialFacilitiesMod.LOGGER.error(
                    "Invalid Fabricator categories JSON; keeping the previous categories", error);
            // Returns whatever apply last stored, so the following apply leaves current unchanged.
            return current;
        }
    }

    @Override
    protected void apply(FabricatorCategoryConfig config, ResourceManager resources,
                         ProfilerFiller profiler) {
        current = config;
    }
}
