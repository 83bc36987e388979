// Stand-in for Minecraft's InactiveProfiler, written for this project from the way the mod calls it.
package net.minecraft.util.profiling;

/** A profiler that records nothing. */
public enum InactiveProfiler implements ProfilerFiller {
    INSTANCE
}
