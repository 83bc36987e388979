package net.minecraft.client.resources.sounds;

// Stand-in for Minecraft's AbstractTickableSoundInstance, written for this project from the way the mod calls it.

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound ticked by the sound manager each client tick until it stops itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    @Override public boolean isStopped() { return stopped; }

    protected final void stop() { stopped = true; }
}
