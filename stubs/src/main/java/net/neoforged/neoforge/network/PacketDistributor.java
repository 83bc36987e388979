// Stand-in for NeoForge's PacketDistributor, written for this project from the way the mod calls it.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads between the local client and the integrated server. Each payload is encoded with
 * its registered stream codec into a buffer, decoded back on the other side and handed to the
 * registered handler. The local client is connected as the server's first player.
 */
public final class PacketDistributor {
    private static final Connection SERVER_CONNECTION = new Connection(PacketFlow.SERVERBOUND);
    private static final Connection CLIENT_CONNECTION = new Connection(PacketFlow.CLIENTBOUND);

    /** From the client to the server, as the local player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // The first listed player is taken as the sender; NeoForge sends over the client's own
        // connection instead.
        ServerPlayer sender = localPlayer(server);
        if (sender == null) return;
        deliver(server, payload, PacketFlow.SERVERBOUND, sender, SERVER_CONNECTION);
        for (CustomPacketPayload other : payloads) deliver(server, other, PacketFlow.SERVERBOUND, sender, SERVER_CONNECTION);
    }

    /** From the server to one player; only the local player has a client to receive it. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A payload for any other player is dropped without notice; NeoForge sends it over that
        // player's connection.
        if (server == null || player != localPlayer(server)) return;
        Player receiver = Minecraft.getInstance().player;
        deliver(server, payload, PacketFlow.CLIENTBOUND, receiver, CLIENT_CONNECTION);
        for (CustomPacketPayload other : payloads) deliver(server, other, PacketFlow.CLIENTBOUND, receiver, CLIENT_CONNECTION);
    }

    private static ServerPlayer localPlayer(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        return players.isEmpty() ? null : players.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(MinecraftServer server, CustomPacketPayload payload,
            PacketFlow flow, Player receiver, Connection connection) {
        var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.find(payload.type().id(), flow);
        if (registration == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent " + flow);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        codec.encode(buffer, (T) payload);
        T decoded = codec.decode(buffer);
        if (buffer.readableBytes() > 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        // The handler runs inside this send call, before it returns; in NeoForge it runs only when
        // the packet arrives at the other side.
        registration.handler().handle(decoded, new Context(receiver, flow, connection));
    }

    private record Context(Player player, PacketFlow flow, Connection connection) implements IPayloadContext {
        /**
         * The task runs at once on the calling thread, and a thrown error becomes a failed future;
         * NeoForge queues the task for the main thread instead.
         */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable error) {
                return CompletableFuture.failedFuture(error);
            }
        }
    }
}
