// Stand-in for Minecraft's PackResources, written for this project from the way the mod calls it.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

/** The files of one pack. */
public interface PackResources extends AutoCloseable {
    @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /** The files under type/namespace/path (recursively), by their location. */
    Map<ResourceLocation, IoSupplier<InputStream>> listResources(PackType type, String namespace, String path);

    Set<String> getNamespaces(PackType type);

    @Nullable IoSupplier<InputStream> getRootResource(String... path);

    /**
     * An empty default close here; in Minecraft each pack implements close itself.
     */
    @Override default void close() { }
}
