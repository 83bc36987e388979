package net.minecraft.client.resources.sounds;

// Stand-in for Minecraft's AbstractSoundInstance, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected boolean relative;
    protected Attenuation attenuation = Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        // The source and random are not kept; Minecraft stores both, using the random to pick
        // among the sound's variants.
        this.location = sound.getLocation();
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public boolean isLooping() { return looping; }

    @Override public String toString() { return "SoundInstance[" + location + "]"; }
}
