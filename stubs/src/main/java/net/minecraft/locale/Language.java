// Stand-in for Minecraft's Language, written for this project from the way the mod calls it.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Translations. The default instance holds every assets/<namespace>/lang/en_us.json found on
 * the class path.
 */
public abstract class Language {
    private static volatile Language instance;

    /**
     * The instance is built lazily on the first call, and no other instance can be set; the game's
     * Language lets the client replace it through inject.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                current = instance;
            }
        }
        return current;
    }

    public abstract String getOrDefault(String key);

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        // Merges every namespace's en_us.json on the class path, with later files overriding
        // earlier keys; the game's default language reads only the minecraft file.
        for (String namespace : namespaces(loader)) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
                            table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception ignored) {
                // An unreadable language file leaves its keys untranslated.
            }
        }
        return new Language() {
            @Override public String getOrDefault(String key) { return table.getOrDefault(key, key); }
        };
    }

    /** The folder names under every "assets" root (directories and jars) of the class path. */
    private static Set<String> namespaces(ClassLoader loader) {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> children = Files.list(Path.of(root.toURI()))) {
                        children.filter(Files::isDirectory).forEach(p -> names.add(p.getFileName().toString()));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(e -> e.getName().split("/")).filter(p -> p.length > 2 && p[0].equals("assets"))
                            .forEach(p -> names.add(p[1]));
                }
            }
        } catch (Exception ignored) {
            // No readable assets: no translations.
        }
        return names;
    }
}
