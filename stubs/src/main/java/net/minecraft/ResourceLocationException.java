// Stand-in for Minecraft's ResourceLocationException, written for this project from the way the mod calls it.
package net.minecraft;

/** Thrown for a malformed resource location. */
public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
