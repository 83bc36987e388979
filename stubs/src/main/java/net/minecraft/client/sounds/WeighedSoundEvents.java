package net.minecraft.client.sounds;

// Stand-in for Minecraft's WeighedSoundEvents, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;

/** A sound event the client knows. */
public class WeighedSoundEvents {
    /**
     * Ignores the id, unlike Minecraft's, which keeps it and holds the event's sounds.
     */
    public WeighedSoundEvents(ResourceLocation location) {}
}
