// Stand-in for Minecraft's ResourceManager, written for this project from the way the mod calls it.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/** The files of the enabled packs of one type; later packs override earlier ones. */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** Every file under path (in every namespace) accepted by the filter, sorted by location. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override public Optional<Resource> getResource(ResourceLocation location) { return Optional.empty(); }
        @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return Map.of(); }
    }
}
