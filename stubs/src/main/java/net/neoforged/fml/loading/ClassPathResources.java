// Stand-in for FML's mod file scanning, written for this project from the way the mod calls it.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** Lists the files under a folder of the class path, from directories and jars alike. */
public final class ClassPathResources {
    /** Every file whose path starts with {@code folder + "/"}, by path, the first found winning. */
    public static SortedMap<String, URL> list(String folder) {
        SortedMap<String, URL> found = new TreeMap<>();
        try {
            for (URL root : Collections.list(ClassPathResources.class.getClassLoader().getResources(folder))) {
                if (root.getProtocol().equals("file")) {
                    Path base = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                            found.putIfAbsent(folder + "/" + base.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            if (!entry.isDirectory() && entry.getName().startsWith(folder + "/"))
                                found.putIfAbsent(entry.getName(), URI.create("jar:" + connection.getJarFileURL() + "!/" + entry.getName()).toURL());
                    }
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        return found;
    }

    /** The class path roots (folders, or the inside of jars) that hold {@code folder}. */
    public static List<Path> roots(String folder) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL found : Collections.list(ClassPathResources.class.getClassLoader().getResources(folder))) {
                if (found.getProtocol().equals("file")) {
                    roots.add(Path.of(found.toURI()).getParent());
                } else if (found.getProtocol().equals("jar")) {
                    Path jar = Path.of(((JarURLConnection) found.openConnection()).getJarFileURL().toURI());
                    FileSystem zip = FileSystems.newFileSystem(jar);
                    roots.add(zip.getPath("/"));
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        return roots;
    }

    public static String read(URL file) {
        try (InputStream input = file.openStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
