/*
 * Loads the alarm sound catalogue from alarms.json and answers lookups from it; the list is
 * immutable and shared through a volatile field. load first copies bundled defaults for missing
 * files, then parses the "sounds" array and skips bad entries. It swaps in the new list only when
 * at least one entry is valid; on any failure the last list stays, or a single bell entry is used
 * if there is none. entries() loads when the list is empty, so find, resolve and defaultRange
 * trigger a load on first use.
 */
package fr.calvotia.industrialfacilities.alarm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Operator-managed sound catalogue, read from the config directory. Each entry
 * maps an ID to a custom OGG audio file or to a registry sound.
 */
public final class AlarmConfig {
    /**
     * Upper bound for alarm radii, shared by the block entity, the menu and default_range.
     */
    public static final int MAX_RANGE = 128;

    /**
     * file is the relative .ogg path, left empty for registry sounds; sound is the ID clients
     * play.
     */
    public record Entry(String id, String name, String file, ResourceLocation sound) {}

    public static final Path DIRECTORY = FMLPaths.CONFIGDIR.get().resolve("industrial_facilities/alarms");
    /**
     * Readers see a fully built list without locking, while load stays synchronized so rebuilds
     * never overlap.
     */
    private static volatile List<Entry> entries = List.of();
    private static int defaultRange = 32;

    public static synchronized void load() {
        try {
            Files.createDirectories(DIRECTORY);
            // Existing files are never overwritten, so operator edits survive; a name with no
            // bundled resource is skipped.
            for (String name : List.of("alarms.json", "siren.ogg", "evacuation.ogg", "beacon.ogg", "LISEZ-MOI.txt")) {
                Path target = DIRECTORY.resolve(name);
                if (Files.exists(target)) continue;
                try (InputStream input = AlarmConfig.class.getResourceAsStream("/alarm_defaults/" + name)) {
                    if (input != null) Files.copy(input, target);
                }
            }

            Path config = DIRECTORY.resolve("alarms.json");
            // Over 262144 bytes fails the whole load. If alarms.json is missing, Files.size
            // throws, and the outer catch keeps the last catalogue.
            if (Files.size(config) > 256 * 1024)
                throw new IOException("alarms.json exceeds 256 KiB");
            JsonObject root;
            try (BufferedReader reader = Files.newBufferedReader(config)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }

            // Parse every entry without touching the previous catalogue. A bad
            // entry is skipped.
            List<Entry> result = new ArrayList<>();
            HashSet<String> ids = new HashSet<>();
            // A missing or non-array "sounds" member makes the loop throw, which fails the whole
            // load rather than one entry.
            JsonArray definitions = root.getAsJsonArray("sounds");
            for (JsonElement value : definitions) {
                // Stops at 128 valid entries without logging the rest; AlarmMenu rejects larger
                // counts.
                if (result.size() == 128) break;
                try {
                    JsonObject item = value.getAsJsonObject();
                    String id = item.get("id").getAsString();
                    String name = item.get("name").getAsString();
                    // IDs must be 1 to 48 of a-z, 0-9 or underscore, and names 1 to 80 characters,
                    // not blank. These match the writeUtf limits used for the menu. For a
                    // duplicate ID, the first entry wins.
                    if (!id.matches("[a-z0-9_]{1,48}") || name.isBlank()
                            || name.length() > 80 || ids.contains(id))
                        throw new IllegalArgumentException("invalid or duplicate id/name");

                    String file = item.has("file") ? item.get("file").getAsString() : "";
                    ResourceLocation sound;
                    if (!file.isEmpty()) {
                        // For example, "sounds/siren.ogg" passes while "Siren.OGG" fails.
                        if (!file.matches("[a-z0-9_./-]+\\.ogg"))
                            throw new IOException("expected lowercase .ogg path");
                        Path audio = DIRECTORY.resolve(file).normalize();
                        // Reject paths escaping the directory and oversized files.
                        if (!audio.toRealPath().startsWith(DIRECTORY.toRealPath())
                                || !Files.isRegularFile(audio) || Files.size(audio) > 16 * 1024 * 1024)
                            throw new IOException("invalid, missing or oversized audio file");
                        // Custom files are played as the mod-namespace sound custom_alarm/<id>,
                        // keyed by the entry ID, not by the file name.
                        sound = AlarmContent.id("custom_alarm/" + id);
                    } else {
                        // Registry entries need "sound"; a missing or unparsable value skips the
                        // entry.
                        sound = ResourceLocation.parse(item.get("sound").getAsString());
                    }
                    result.add(new Entry(id, name, file, sound));
                    ids.add(id);
                } catch (Exception error) {
                    IndustrialFacilitiesMod.LOGGER.warn("Ignoring alarm entry {}: {}", value, error.getMessage());
                }
            }
            // A file with no valid entry counts as a failed load, so the previous catalogue stays.
            if (result.isEmpty()) throw new IOException("no valid alarm sounds");
            // For example, 0 becomes 1, 300 becomes 128, and a missing key gives 32.
            defaultRange = Math.clamp(
                root.has("default_range") ? root.get("default_range").getAsInt() : 32, 1, MAX_RANGE);
            entries = List.copyOf(result);
        } catch (Exception error) {
            IndustrialFacilitiesMod.LOGGER.error("Cannot load alarm catalogue; keeping last valid catalogue", error);
            // After load, entries is never empty, which is what resolve's getFirst relies on.
            if (entries.isEmpty())
                entries = List.of(new Entry("fallback", "Minecraft bell",
                    "", ResourceLocation.parse("minecraft:block.bell.use")));
        }
    }

    public static List<Entry> entries() {
        if (entries.isEmpty()) load();
        return entries;
    }

    /**
     * Linear search by ID; returns null when no entry matches.
     */
    public static Entry find(String id) {
        return entries().stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Falls back to the first entry, so callers always get a playable sound.
     */
    public static Entry resolve(String id) {
        Entry e = find(id);
        return e != null ? e : entries().getFirst();
    }

    /**
     * Calls entries() only to make sure a load has happened.
     */
    public static int defaultRange() { entries(); return defaultRange; }

    private AlarmConfig() {}
}
