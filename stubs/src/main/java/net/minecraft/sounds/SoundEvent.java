// Stand-in for Minecraft's SoundEvent, written for this project from the way the mod calls it.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound id. */
public record SoundEvent(ResourceLocation location) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation getLocation() { return location; }
}
