// Stand-in for Minecraft's ProfilerFiller, written for this project from the way the mod calls it.
package net.minecraft.util.profiling;

/** Profiler sections; the host records nothing. */
public interface ProfilerFiller {
    default void push(String name) {
    }

    default void pop() {
    }

    default void popPush(String name) {
    }
}
