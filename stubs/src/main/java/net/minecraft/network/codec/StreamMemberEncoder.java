// Stand-in for Minecraft's StreamMemberEncoder, written for this project from the way the mod calls it.
package net.minecraft.network.codec;

/** An encoder written as an instance method of the value (value first). */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
