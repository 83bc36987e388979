// Stand-in for Minecraft's Packet, written for this project from the way the mod calls it.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A vanilla packet handled by a listener of type T. */
public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
