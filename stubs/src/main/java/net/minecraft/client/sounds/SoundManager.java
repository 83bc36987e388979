package net.minecraft.client.sounds;

// Stand-in for Minecraft's SoundManager, written for this project from the way the mod calls it.

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Plays nothing, but keeps which sounds are playing: tickable ones are ticked each client tick
 * until they stop, and other non-looping ones last one tick. A sound is known when a sound event
 * is registered under its id, when the client resources' sounds.json of its namespace lists it,
 * or when it is a vanilla sound (the stand-in has no vanilla assets to check).
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        boolean known = id.getNamespace().equals("minecraft") || BuiltInRegistries.SOUND_EVENT.containsKey(id) || listed(id);
        return known ? new WeighedSoundEvents(id) : null;
    }

    private static boolean listed(ResourceLocation id) {
        // Only the one sounds.json that getResource returns is read, whereas Minecraft merges the
        // sounds.json of every resource pack for the namespace; a missing, unreadable or malformed
        // file counts as not listed.
        var file = Minecraft.getInstance().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "sounds.json"));
        if (file.isEmpty()) return false;
        try (Reader reader = file.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject().has(id.getPath());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void play(SoundInstance sound) {
        if (getSoundEvent(sound.getLocation()) == null || playing.contains(sound)) return;
        playing.add(sound);
    }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public void stop() { playing.clear(); }

    /** The sounds playing now, in the order they started. */
    public List<SoundInstance> playing() { return List.copyOf(playing); }

    /** One client tick: ticks the tickable sounds and drops the ones that ended. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            } else if (!sound.isLooping()) {
                playing.remove(sound);
            }
        }
    }
}
