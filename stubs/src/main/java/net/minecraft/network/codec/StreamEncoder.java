// Stand-in for Minecraft's StreamEncoder, written for this project from the way the mod calls it.
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
