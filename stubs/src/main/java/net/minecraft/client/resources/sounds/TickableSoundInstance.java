package net.minecraft.client.resources.sounds;

// Stand-in for Minecraft's TickableSoundInstance, written for this project from the way the mod calls it.

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
