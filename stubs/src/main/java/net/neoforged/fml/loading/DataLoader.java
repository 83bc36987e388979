// Stand-in for Minecraft's data pack loading, written for this project from the way the mod calls it.
package net.neoforged.fml.loading;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Reads the data files of the mod's resources on the class path, as the server does at start:
 * damage types ({@code data/<ns>/damage_type/*.json}) into the server's registry access, recipes
 * ({@code data/<ns>/recipe/*.json}, decoded by the codec of the serializer named by "type") into a
 * recipe manager, and tags ({@code data/<ns>/tags/<registry>/*.json}) bound to their registries.
 */
public final class DataLoader {
    private static final Logger LOGGER = LogManager.getLogger();

    public record Loaded(RegistryAccess registryAccess, RecipeManager recipes) {
    }

    public static Loaded load() {
        Map<String, URL> files = ClassPathResources.list("data");
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        Map<String, Map<ResourceLocation, JsonObject>> tagFiles = new LinkedHashMap<>();
        for (var file : files.entrySet()) {
            String[] parts = file.getKey().split("/", 4);
            if (parts.length < 4 || !parts[3].endsWith(".json")) continue;
            String namespace = parts[1];
            String rest = parts[3].substring(0, parts[3].length() - 5);
            JsonElement json = JsonParser.parseString(ClassPathResources.read(file.getValue()));
            switch (parts[2]) {
                case "damage_type" -> {
                    JsonObject object = json.getAsJsonObject();
                    // Only message_id and exhaustion are read; Minecraft's damage type codec also
                    // needs scaling and reads effects and death_message_type.
                    Registry.register(damageTypes, ResourceLocation.fromNamespaceAndPath(namespace, rest),
                            new DamageType(object.get("message_id").getAsString(), object.get("exhaustion").getAsFloat()));
                }
                case "recipe" -> {
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, rest);
                    try {
                        // NeoForge conditions in the file are not checked here, where NeoForge
                        // would skip a recipe whose conditions fail.
                        recipes.add(recipe(id, json.getAsJsonObject()));
                    } catch (RuntimeException error) {
                        LOGGER.error("Parsing error loading recipe {}: {}", id, error.getMessage());
                    }
                }
                case "tags" -> {
                    int slash = rest.indexOf('/');
                    // One file per tag id, the first found on the class path; Minecraft merges
                    // same-named tag files from all packs and honours replace.
                    tagFiles.computeIfAbsent(rest.substring(0, slash), k -> new LinkedHashMap<>())
                            .put(ResourceLocation.fromNamespaceAndPath(namespace, rest.substring(slash + 1)), json.getAsJsonObject());
                }
                // Other data folders, such as loot tables and advancements, are ignored; a server
                // loads them too.
                default -> {
                }
            }
        }
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(List.of(damageTypes));
        tagFiles.forEach((registryName, tags) -> access.registry(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(registryName)))
                .ifPresentOrElse(registry -> bindTags(registry, tags), () -> LOGGER.warn("Tags for unknown registry {}", registryName)));
        RecipeManager manager = new RecipeManager();
        manager.replaceRecipes(recipes);
        return new Loaded(access, manager);
    }

    private static RecipeHolder<?> recipe(ResourceLocation id, JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) throw new IllegalStateException("Recipe " + id + " has an unknown type " + type);
        Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json)
                .getOrThrow(message -> new IllegalStateException("Recipe " + id + ": " + message));
        return new RecipeHolder<>(id, recipe);
    }

    /** Resolves the tag files of one registry (entries, "#tag" references, optional entries) and binds them. */
    private static <T> void bindTags(Registry<T> registry, Map<ResourceLocation, JsonObject> files) {
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        for (ResourceLocation id : files.keySet()) {
            try {
                resolve(registry, files, id, bound, new HashSet<>());
            } catch (RuntimeException error) {
                LOGGER.error("Couldn't load tag {} of {}: {}", id, registry.key().location(), error.getMessage());
            }
        }
        ((MappedRegistry<T>) registry).bindTags(bound);
    }

    private static <T> List<Holder<T>> resolve(Registry<T> registry, Map<ResourceLocation, JsonObject> files, ResourceLocation id,
            Map<TagKey<T>, List<Holder<T>>> bound, Set<ResourceLocation> visiting) {
        TagKey<T> key = TagKey.create(registry.key(), id);
        if (bound.containsKey(key)) return bound.get(key);
        if (!visiting.add(id)) throw new IllegalStateException("Tag " + id + " includes itself");
        List<Holder<T>> members = new ArrayList<>();
        JsonObject file = files.get(id);
        // A tag with no file resolves empty without error, and # entries ignore required;
        // Minecraft fails a tag whose required referenced tag is missing.
        if (file != null) {
            for (JsonElement value : file.getAsJsonArray("values")) {
                boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                        || value.getAsJsonObject().get("required").getAsBoolean();
                String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (entry.startsWith("#")) {
                    for (Holder<T> member : resolve(registry, files, ResourceLocation.parse(entry.substring(1)), bound, visiting))
                        if (!members.contains(member)) members.add(member);
                } else {
                    var holder = registry.getHolder(ResourceLocation.parse(entry));
                    if (holder.isPresent()) {
                        if (!members.contains(holder.get())) members.add(holder.get());
                    } else if (required) {
                        throw new IllegalStateException("Tag " + id + " of " + registry.key().location() + " names a missing entry " + entry);
                    }
                }
            }
        }
        visiting.remove(id);
        bound.put(key, members);
        return members;
    }
}
