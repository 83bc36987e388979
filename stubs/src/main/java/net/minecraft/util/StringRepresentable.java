// Stand-in for Minecraft's StringRepresentable, written for this project from the way the mod calls it.
package net.minecraft.util;

/** A value with a stable lower-case name, used by block state properties. */
public interface StringRepresentable {
    String getSerializedName();
}
