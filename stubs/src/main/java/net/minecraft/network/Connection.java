// Stand-in for Minecraft's Connection, written for this project from the way the mod calls it.
package net.minecraft.network;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

/** One end of the (in-process) connection; disconnect keeps its reason so it can be read. */
public class Connection {
    @Nullable private Component disconnectReason;

    public Connection(PacketFlow receiving) {
    }

    public void disconnect(Component reason) {
        // Only records the first reason, while Minecraft also closes the channel.
        if (disconnectReason == null) disconnectReason = reason;
    }
}
