// Stand-in for NeoForge's IPayloadContext, written for this project from the way the mod calls it.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the receiving side's player, the direction and the connection. */
public interface IPayloadContext {
    /** On the server the sending player; on the client the local player. */
    Player player();

    PacketFlow flow();

    Connection connection();

    /** Runs the work on the receiving side's main thread; the future fails if the work throws. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
