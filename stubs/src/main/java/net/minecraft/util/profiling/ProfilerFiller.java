// Stand-in for Minecraft's ProfilerFiller, written for this project from the way the mod calls it.
package net.minecraft.util.profiling;

/** A profiler passed to reload listeners; the host records nothing. */
public interface ProfilerFiller {
}
