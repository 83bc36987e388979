// Stand-in for Minecraft's StreamDecoder, written for this project from the way the mod calls it.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
