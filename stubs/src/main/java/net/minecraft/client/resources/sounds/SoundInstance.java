package net.minecraft.client.resources.sounds;

// Stand-in for Minecraft's SoundInstance, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    ResourceLocation getLocation();
    boolean isLooping();

    default boolean canStartSilent() { return false; }

    static RandomSource createUnseededRandom() { return RandomSource.create(System.nanoTime()); }

    enum Attenuation { NONE, LINEAR }
}
