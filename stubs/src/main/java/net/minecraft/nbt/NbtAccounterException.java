// Stand-in for Minecraft's NbtAccounterException, written for this project from the way the mod calls it.
package net.minecraft.nbt;

/** Thrown when a read goes over its NbtAccounter quota or depth. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
