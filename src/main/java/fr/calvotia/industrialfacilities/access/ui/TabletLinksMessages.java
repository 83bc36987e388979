/*
 * Builds terminal-link snapshots on the server and carries them to a client as one custom payload.
 * `state` stamps a snapshot with the player's current dimension and a fresh number from the shared
 * counter, and `send` delivers it to that player. The codec checks the same size, kind, range and
 * label rules on writing and on reading, and it writes names only for certain link kinds. On the
 * client, the registered handler moves each decoded message onto the main thread and passes it to
 * the static `receiver`.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.KeypassData;
import fr.calvotia.industrialfacilities.access.TerminalLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "industrial_facilities")
public final class TabletLinksMessages {
    /**
     * incrementAndGet makes the first snapshot 1 and every later one larger, whichever player it
     * is built for, so a sequence is never 0 or negative unless the counter wraps.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * The default consumer does nothing, so snapshots that arrive before another consumer is
     * assigned are dropped.
     */
    public static Consumer<State> receiver = state -> {};
    public record State(ResourceLocation dimension, long sequence, List<TerminalLinks.Link> links, boolean truncated)
            implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(AccessMenus.id("tablet_links"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, state) -> {
                    // These checks run before any byte is written, so a snapshot the reader would
                    // reject fails here with an exception instead of being sent.
                    if (state.links.size() > TerminalLinks.MAX_LINKS || state.sequence < 0L) {
                        throw new IllegalArgumentException("Invalid tablet snapshot");
                    }
                    buffer.writeResourceLocation(state.dimension);
                    buffer.writeVarLong(state.sequence);
                    buffer.writeVarInt(state.links.size());
                    for (TerminalLinks.Link link : state.links) {
                        if (!link.validNames()) throw new IllegalArgumentException("Invalid tablet label");
                        buffer.writeBlockPos(link.sourceRoot());
                        buffer.writeUUID(link.sourceId());
                        // Kind strings are capped at 16 characters on both sides, and writeUtf
                        // refuses longer strings.
                        buffer.writeUtf(link.sourceKind(), 16);
                        buffer.writeBlockPos(link.targetRoot());
                        buffer.writeUUID(link.targetId());
                        buffer.writeUtf(link.targetKind(), 16);
                        // A name goes on the wire only for these two kinds, and the reader tests
                        // the same conditions to decide whether to read one. The two sides must
                        // change together or every later field is misread.
                        if (link.sourceKind().equals("reader")) buffer.writeUtf(link.sourceName(), KeypassData.MAX_READER_NAME);
                        if (link.targetKind().equals("keypass_reader")) buffer.writeUtf(link.targetName(), KeypassData.MAX_READER_NAME);
                    }
                    buffer.writeBoolean(state.truncated);
                },
                buffer -> {
                    ResourceLocation dimension = buffer.readResourceLocation();
                    long sequence = buffer.readVarLong();
                    int count = buffer.readVarInt();
                    // The count is checked before it sizes the ArrayList, so a bad count cannot
                    // trigger a large allocation.
                    if (sequence < 0L || count < 0 || count > TerminalLinks.MAX_LINKS) {
                        throw new IllegalArgumentException("Invalid tablet snapshot size");
                    }
                    List<TerminalLinks.Link> links = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) {
                        BlockPos sourceRoot = buffer.readBlockPos();
                        UUID sourceId = buffer.readUUID();
                        String sourceKind = buffer.readUtf(16);
                        BlockPos targetRoot = buffer.readBlockPos();
                        UUID targetId = buffer.readUUID();
                        String targetKind = buffer.readUtf(16);
                        // Kinds are validated before any name is read, because the kinds decide
                        // whether name strings follow.
                        if (!TerminalLinks.validKinds(sourceKind, targetKind)
                                || !TerminalLinks.inRange(sourceRoot, targetRoot)) {
                            throw new IllegalArgumentException("Invalid tablet link");
                        }
                        // A name that is not on the wire becomes an empty string, which the writer
                        // never sends.
                        String sourceName = sourceKind.equals("reader") ? buffer.readUtf(KeypassData.MAX_READER_NAME) : "";
                        String targetName = targetKind.equals("keypass_reader") ? buffer.readUtf(KeypassData.MAX_READER_NAME) : "";
                        TerminalLinks.Link link = new TerminalLinks.Link(sourceRoot, sourceId, sourceKind,
                                targetRoot, targetId, targetKind, sourceName, targetName);
                        if (!link.validNames()) throw new IllegalArgumentException("Invalid tablet label");
                        links.add(link);
                    }
                    // The truncated flag is read last because the writer writes it after every
                    // link.
                    return new State(dimension, sequence, links, buffer.readBoolean());
                });
        /**
         * List.copyOf gives an unmodifiable list and throws on a null list or a null element, so a
         * State never shares or changes the caller's list.
         */
        public State { links = List.copyOf(links); }
        @Override public Type<State> type() { return TYPE; }
    }
    public static State state(ServerPlayer player, TerminalLinks.Snapshot snapshot) {
        return new State(player.level().dimension().location(), SEQUENCE.incrementAndGet(),
                snapshot.links(), snapshot.truncated());
    }
    public static void send(ServerPlayer player, TerminalLinks.Snapshot snapshot) {
        PacketDistributor.sendToPlayer(player, state(player, snapshot));
    }
    @SubscribeEvent public static void network(RegisterPayloadHandlersEvent event) {
        // The handler runs on the network thread, and enqueueWork moves the call to `receiver`
        // onto the client main thread.
        event.registrar("terminal_tablet_v5").playToClient(State.TYPE, State.CODEC, (message, context) ->
                context.enqueueWork(() -> receiver.accept(message)));
    }
    private TabletLinksMessages() {}
}
