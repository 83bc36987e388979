// Stand-in for Minecraft's MultiPackResourceManager, written for this project from the way the mod calls it.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** A ResourceManager over a list of packs, the last one winning. */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    /**
     * No close here; Minecraft's closes each pack when the manager closes.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> file = packs.get(i).getResource(type, location);
            if (file != null) return Optional.of(new Resource(packs.get(i), file));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (PackResources pack : packs)
            for (String namespace : pack.getNamespaces(type))
                pack.listResources(type, namespace, path).forEach((id, file) -> {
                    if (filter.test(id)) found.put(id, new Resource(pack, file));
                });
        return found;
    }
}
