// Stand-in for Minecraft's PathPackResources, written for this project from the way the mod calls it.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack stored as a folder (any NIO path, so also the inside of a jar). */
public class PathPackResources implements PackResources {
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.root = root;
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getRootResource(String... path) {
        Path file = root;
        for (String part : path) file = file.resolve(part);
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override
    public Map<ResourceLocation, IoSupplier<InputStream>> listResources(PackType type, String namespace, String path) {
        Map<ResourceLocation, IoSupplier<InputStream>> found = new LinkedHashMap<>();
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = base.resolve(path);
        if (!Files.isDirectory(start)) return found;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + relative);
                if (id != null) found.put(id, IoSupplier.create(file));
            });
        } catch (IOException e) {
            // An unreadable folder lists nothing.
        }
        return found;
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> names = new TreeSet<>();
        try (Stream<Path> children = Files.list(root.resolve(type.getDirectory()))) {
            // Every folder name is kept here; Minecraft's version skips invalid namespaces and
            // logs a warning.
            children.filter(Files::isDirectory).forEach(p -> names.add(p.getFileName().toString().replace("/", "")));
        } catch (IOException e) {
            // No such folder: no namespaces.
        }
        return names;
    }

    /** Opens a PathPackResources on a fixed folder. */
    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {
        @Override public PackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, content); }
    }
}
