// Stand-in for NeoForge's ModConfigSpec, written for this project from the way the mod calls it.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * A config layout: typed values with defaults, ranges and comments, grouped in sections. The
 * loader binds it to a TOML file (night-config): missing or invalid entries are reset to their
 * default and the file is written back with the comments.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Reads the file (creating it when absent), corrects it, writes it back and binds the values. */
    public void load(Path file) {
        // NeoForge's spec has no such method: its config tracker opens, corrects and saves each
        // registered config file.
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        try (CommentedFileConfig fileConfig = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().build()) {
            fileConfig.load();
            sectionComments.forEach((path, comment) -> {
                if (!(fileConfig.get(path) instanceof CommentedConfig)) fileConfig.set(path, fileConfig.createSubConfig());
                fileConfig.setComment(path, comment);
            });
            // Entries in the file that no value defines are kept here; NeoForge's correction
            // removes them.
            for (ConfigValue<?> value : values) {
                if (!value.valid(fileConfig.get(value.path))) fileConfig.set(value.path, value.defaultValue);
                if (value.comment != null) fileConfig.setComment(value.path, value.comment);
            }
            fileConfig.save();
            // Values are read from this in-memory copy, so edits to the file show only after
            // another load; NeoForge watches the file and reloads it.
            CommentedConfig copy = CommentedConfig.inMemory();
            copy.putAll(fileConfig);
            config = copy;
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (pendingComment != null) sectionComments.put(List.copyOf(currentPath), pendingComment);
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            currentPath.removeLast();
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, raw -> raw instanceof Number n
                    && n.longValue() == n.doubleValue() && n.longValue() >= min && n.longValue() <= max,
                    raw -> ((Number) raw).intValue(), takeComment("Range: " + min + " ~ " + max)));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment(String suffix) {
            String comment = pendingComment == null ? suffix
                    : suffix == null ? pendingComment : pendingComment + "\n" + suffix;
            pendingComment = null;
            return comment;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        private final Predicate<Object> validator;
        private final Function<Object, T> converter;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, Function<Object, T> converter, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.converter = converter;
            this.comment = comment;
        }

        boolean valid(Object raw) {
            return raw != null && validator.test(raw);
        }

        @Override
        public T get() {
            if (spec == null || spec.config == null)
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return converter.apply(spec.config.get(path));
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, Predicate<Object> validator, Function<Object, Integer> converter, String comment) {
            super(path, defaultValue, validator, converter, comment);
        }
    }
}
