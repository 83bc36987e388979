/*
 * Defines the network packets used while a supervision menu is open, and registers their handlers
 * under one versioned channel. The server sends Snapshot packets to the client, and each one is
 * handed to the swappable static receiver. The client sends Action, EditRoute, EditSocket and
 * JoinRoutes packets back. Every handler defers its work to the game thread, and each server-bound
 * handler forwards the packet to the player's open SupervisionMenu only when that menu's container
 * id equals the id carried in the packet. Route keys use one shared wire layout: an endpoint UUID
 * and slot byte, a second UUID and slot byte, then an int channel.
 */
package fr.calvotia.industrialfacilities.supervision;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class SupervisionPackets {
    /**
     * The default is a no-op, so snapshots are dropped until other code assigns a consumer. The
     * handler reads this field only when the queued work runs, so a reassignment applies to every
     * packet delivered after it.
     */
    public static Consumer<Snapshot> receiver = packet -> {
    };

    /**
     * Takes 16 + 1 + 16 + 1 + 4 = 38 bytes. writeByte keeps only the low 8 bits, so a slot of 200
     * reads back through readByte as -56.
     */
    private static void writeRouteKey(FriendlyByteBuf buf, GraphRoutes.Key key) {
        buf.writeUUID(key.from());
        buf.writeByte(key.fromSlot());
        buf.writeUUID(key.to());
        buf.writeByte(key.toSlot());
        buf.writeInt(key.channel());
    }

    /**
     * Reads the fields in the same order that writeRouteKey writes them. If the key fails valid(),
     * it throws DecoderException, which aborts decoding of the whole packet.
     */
    private static GraphRoutes.Key readRouteKey(FriendlyByteBuf buf) {
        var key = new GraphRoutes.Key(buf.readUUID(), buf.readByte(), buf.readUUID(), buf.readByte(), buf.readInt());
        if (!key.valid())
            throw new DecoderException("Invalid joined route");
        return key;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered on this channel name, so both sides must register the
        // same version string.
        var registrar = event.registrar("supervision_v7");
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (packet, ctx) -> ctx.enqueueWork(() -> receiver.accept(packet)));
        registrar.playToServer(Action.TYPE, Action.CODEC, (packet, ctx) -> ctx.enqueueWork(() -> {
            // Of the four server-bound handlers, only this one also requires
            // menu.stillValid(player) before applying the packet.
            if (ctx.player()instanceof ServerPlayer player
                    && player.containerMenu instanceof SupervisionMenu menu
                    && menu.containerId == packet.menu
                    && menu.stillValid(player)) {
                menu.apply(player, packet);
            }
        }));
        // This handler only checks that the open menu is a SupervisionMenu whose container id
        // matches packet.menu; it does not call stillValid.
        registrar.playToServer(EditRoute.TYPE, EditRoute.CODEC, (packet, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player()instanceof ServerPlayer player
                    && player.containerMenu instanceof SupervisionMenu menu
                    && menu.containerId == packet.menu) {
                menu.editRoute(player, packet);
            }
        }));
        registrar.playToServer(EditSocket.TYPE, EditSocket.CODEC, (packet, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player()instanceof ServerPlayer player
                    && player.containerMenu instanceof SupervisionMenu menu
                    && menu.containerId == packet.menu) {
                menu.editSocket(player, packet);
            }
        }));
        registrar.playToServer(JoinRoutes.TYPE, JoinRoutes.CODEC, (packet, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player()instanceof ServerPlayer player
                    && player.containerMenu instanceof SupervisionMenu menu
                    && menu.containerId == packet.menu) {
                menu.joinRoutes(player, packet);
            }
        }));
    }

    private SupervisionPackets() {
    }

    /**
     * Carries the menu id, the current sector, the list of sector names, renamedFrom and an NBT
     * view, in that order on the wire.
     */
    public record Snapshot(int menu, String sector, List<String> sectors, String renamedFrom, CompoundTag view)
            implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(
                SupervisionContent.id("supervision_snapshot"));
        static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec
                .of((buf, data) -> {
                    buf.writeVarInt(data.menu);
                    // Each name is capped at 24 characters. writeUtf throws while encoding a
                    // longer string, and readUtf rejects one while decoding; the same cap applies
                    // to renamedFrom, which must also be non-null.
                    buf.writeUtf(data.sector, 24);
                    // writeCollection puts a VarInt size before the names, and readList uses that
                    // size on the other end.
                    buf.writeCollection(data.sectors, (out, name) -> out.writeUtf(name, 24));
                    buf.writeUtf(data.renamedFrom, 24);
                    buf.writeNbt(data.view);
                },
                        buf -> new Snapshot(buf.readVarInt(), buf.readUtf(24),
                                buf.readList(in -> in.readUtf(24)), buf.readUtf(24),
                                buf.readNbt()));

        @Override
        public CustomPacketPayload.Type<Snapshot> type() {
            return TYPE;
        }
    }

    /**
     * Carries a menu id and an integer kind, plus the fields that some kinds use: a name, a
     * sector, an optional node UUID, a page and an x/y pair.
     */
    public record Action(int menu, int kind, String name, String sector, UUID node, int page, int x, int y)
            implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
                SupervisionContent.id("supervision_action"));
        static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec
                .of((buf, data) -> {
                    buf.writeVarInt(data.menu);
                    // kind is sent as a single signed byte, so only values from -128 to 127 arrive
                    // unchanged.
                    buf.writeByte(data.kind);
                    buf.writeUtf(data.name, SupervisionData.MAX_NAME);
                    buf.writeUtf(data.sector, 24);
                    // writeNullable writes a presence boolean first and then the UUID only when
                    // node is non-null; readNullable mirrors this.
                    buf.writeNullable(data.node, (b, id) -> b.writeUUID(id));
                    buf.writeVarInt(data.page);
                    buf.writeVarInt(data.x);
                    buf.writeVarInt(data.y);
                },
                        buf -> new Action(buf.readVarInt(), buf.readByte(),
                                buf.readUtf(SupervisionData.MAX_NAME), buf.readUtf(24),
                                buf.readNullable(b -> b.readUUID()),
                                buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        /**
         * A short form for actions that need only a name: sector becomes "", node becomes null,
         * and page, x and y become 0.
         */
        public Action(int menu, int kind, String name) {
            this(menu, kind, name, "", null, 0, 0, 0);
        }

        @Override
        public CustomPacketPayload.Type<Action> type() {
            return TYPE;
        }
    }

    public record EditRoute(int menu, String sector, int page, GraphRoutes.Key key, List<GraphRoutes.Bend> points)
            implements CustomPacketPayload {
        static final CustomPacketPayload.Type<EditRoute> TYPE = new CustomPacketPayload.Type<>(
                SupervisionContent.id("supervision_route"));
        static final StreamCodec<RegistryFriendlyByteBuf, EditRoute> CODEC = StreamCodec
                .of((buf, data) -> {
                    buf.writeVarInt(data.menu);
                    buf.writeUtf(data.sector, 24);
                    buf.writeVarInt(data.page);
                    // This writes the same 38-byte key layout as writeRouteKey, done inline here.
                    buf.writeUUID(data.key.from());
                    buf.writeByte(data.key.fromSlot());
                    buf.writeUUID(data.key.to());
                    buf.writeByte(data.key.toSlot());
                    buf.writeInt(data.key.channel());
                    // The bend count goes before the points. For example, two bends (3,4) and
                    // (5,6) are written as VarInts 2, 3, 4, 5, 6.
                    buf.writeVarInt(data.points.size());
                    for (var point : data.points) {
                        buf.writeVarInt(point.x());
                        buf.writeVarInt(point.y());
                    }
                },
                        buf -> {
                            int menu = buf.readVarInt();
                            String sector = buf.readUtf(24);
                            int page = buf.readVarInt();
                            var key = new GraphRoutes.Key(buf.readUUID(), buf.readByte(), buf.readUUID(),
                                    buf.readByte(), buf.readInt());
                            int count = buf.readVarInt();
                            // The key and the count are checked before any point is read or any
                            // list is allocated, so a negative count or one above MAX_POINTS fails
                            // fast with a DecoderException.
                            if (!key.valid() || count < 0 || count > GraphRoutes.MAX_POINTS)
                                throw new DecoderException("Invalid synoptic route");
                            var points = new ArrayList<GraphRoutes.Bend>(count);
                            for (int i = 0; i < count; i++)
                                points.add(new GraphRoutes.Bend(buf.readVarInt(), buf.readVarInt()));
                            // List.copyOf returns an unmodifiable list, so the decoded packet's
                            // points cannot be changed after decoding.
                            return new EditRoute(menu, sector, page, key, List.copyOf(points));
                        });

        @Override
        public CustomPacketPayload.Type<EditRoute> type() {
            return TYPE;
        }
    }

    /**
     * A null socket is allowed and travels as a side marker of -1.
     */
    public record EditSocket(int menu, String sector, int page, GraphRoutes.SocketKey key, GraphRoutes.Socket socket)
            implements CustomPacketPayload {
        static final CustomPacketPayload.Type<EditSocket> TYPE = new CustomPacketPayload.Type<>(
                SupervisionContent.id("supervision_socket"));
        static final StreamCodec<RegistryFriendlyByteBuf, EditSocket> CODEC = StreamCodec
                .of((buf, data) -> {
                    buf.writeVarInt(data.menu);
                    buf.writeUtf(data.sector, 24);
                    buf.writeVarInt(data.page);
                    buf.writeUUID(data.key.node());
                    buf.writeByte(data.key.slot());
                    buf.writeInt(data.key.channel());
                    // The side's ordinal is written as one byte, with -1 meaning no socket, and
                    // the offset byte is written only when a socket is present. For example, a
                    // null socket adds one byte (-1), while a side with ordinal 2 and offset 5
                    // adds bytes 2, 5.
                    buf.writeByte(data.socket == null ? -1 : data.socket.side().ordinal());
                    if (data.socket != null)
                        buf.writeByte(data.socket.offset());
                },
                        buf -> {
                            int menu = buf.readVarInt();
                            String sector = buf.readUtf(24);
                            int page = buf.readVarInt();
                            var key = new GraphRoutes.SocketKey(buf.readUUID(), buf.readByte(), buf.readInt());
                            int side = buf.readByte();
                            // This bounds check runs before Side.values()[side] is indexed. The
                            // value -1 passes because it means no socket.
                            if (!key.valid() || side < -1 || side >= GraphRoutes.Side.values().length)
                                throw new DecoderException("Invalid synoptic socket");
                            // The offset byte is read only in the non-null branch, which matches
                            // the writer's conditional write.
                            return new EditSocket(menu, sector, page, key,
                                    side == -1 ? null
                                            : new GraphRoutes.Socket(GraphRoutes.Side.values()[side], buf.readByte()));
                        });

        @Override
        public CustomPacketPayload.Type<EditSocket> type() {
            return TYPE;
        }
    }

    /**
     * child is always present on the wire, while parent may be null.
     */
    public record JoinRoutes(int menu, String sector, int page,
            GraphRoutes.Key child, GraphRoutes.Key parent) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<JoinRoutes> TYPE = new CustomPacketPayload.Type<>(
                SupervisionContent.id("supervision_join_routes"));
        static final StreamCodec<RegistryFriendlyByteBuf, JoinRoutes> CODEC = StreamCodec
                .of((buf, data) -> {
                    buf.writeVarInt(data.menu);
                    buf.writeUtf(data.sector, 24);
                    buf.writeVarInt(data.page);
                    // The child key is written without a presence flag, so a null child fails here
                    // during encoding.
                    writeRouteKey(buf, data.child);
                    // The parent key is preceded by a presence boolean. A parent that is sent
                    // still goes through readRouteKey's validity check, so an invalid parent
                    // rejects the whole packet.
                    buf.writeNullable(data.parent, SupervisionPackets::writeRouteKey);
                },
                        buf -> new JoinRoutes(buf.readVarInt(), buf.readUtf(24), buf.readVarInt(),
                                readRouteKey(buf),
                                buf.readNullable(SupervisionPackets::readRouteKey)));

        @Override
        public CustomPacketPayload.Type<JoinRoutes> type() {
            return TYPE;
        }
    }
}
