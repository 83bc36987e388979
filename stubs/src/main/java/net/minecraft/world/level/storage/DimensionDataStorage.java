// Stand-in for Minecraft's DimensionDataStorage, written for this project from the way the mod calls it.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's named SavedData, read from {folder}/{name}.dat on first use. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;
    private final Supplier<HolderLookup.Provider> registries;

    public DimensionDataStorage(Path folder, Supplier<HolderLookup.Provider> registries) {
        this.folder = folder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = read(factory, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) data.save(file(name), registries.get());
        });
    }

    private Path file(String name) { return folder.resolve(name + ".dat"); }

    @Nullable
    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = file(name);
        if (!Files.isRegularFile(file)) return null;
        try (InputStream in = Files.newInputStream(file); DataInputStream data = new DataInputStream(in)) {
            // Read as plain uncompressed NBT with no data upgrade, to match SavedData.save here;
            // Minecraft reads gzip-compressed NBT and runs its data fixer on it.
            CompoundTag root = NbtIo.read(data, NbtAccounter.create(Long.MAX_VALUE));
            return factory.deserializer().apply(root.getCompound("data"), registries.get());
        } catch (IOException e) {
            // Minecraft logs a read failure and returns null, so a fresh instance is made; here
            // the failure is thrown to the caller.
            throw new java.io.UncheckedIOException("Could not read data " + file, e);
        }
    }
}
