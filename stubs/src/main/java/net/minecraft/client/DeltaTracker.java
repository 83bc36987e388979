package net.minecraft.client;

// Stand-in for Minecraft's DeltaTracker, written for this project from the way the mod calls it.

/** How far the current frame is between two ticks; the stand-in draws no frames between ticks. */
public interface DeltaTracker {
    DeltaTracker ZERO = partial -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}
