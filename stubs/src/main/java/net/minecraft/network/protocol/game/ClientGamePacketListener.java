// Stand-in for Minecraft's ClientGamePacketListener, written for this project from the way the mod calls it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's handler of game packets; the host's client side implements it. */
public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
