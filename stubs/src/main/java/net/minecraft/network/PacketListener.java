// Stand-in for Minecraft's PacketListener, written for this project from the way the mod calls it.
package net.minecraft.network;

/** Receives packets of one side. */
public interface PacketListener {
}
