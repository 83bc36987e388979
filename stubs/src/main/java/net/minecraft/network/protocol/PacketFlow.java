// Stand-in for Minecraft's PacketFlow, written for this project from the way the mod calls it.
package net.minecraft.network.protocol;

/** Direction of a packet: to the server or to the client. */
public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;
}
