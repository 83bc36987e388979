/*
 * Defines the four payloads used by access menus and registers their handlers under the
 * "access_v6" version. The two client-to-server packets, actions and unlink requests, run on the
 * main thread and take effect only when the sender's open container id matches the id in the
 * packet. The two server-to-client packets, menu state and device list, go to replaceable static
 * consumers that do nothing by default. Each codec writes fields in the same order its decoder
 * reads them, caps string lengths, and rejects device lists that are too long.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.TerminalDevices;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Network packets for access terminal menus. */
@EventBusSubscriber(modid = "industrial_facilities")
public final class AccessMessages {
    /**
     * Client code can replace these consumers; until it does, incoming state and device lists are
     * dropped. The enqueued handlers call them on the main thread.
     */
    public static Consumer<State> receiver = data -> {};
    public static Consumer<DeviceList> deviceReceiver = data -> {};

    private AccessMessages() {
    }

    @SubscribeEvent
    public static void network(RegisterPayloadHandlersEvent event) {
        // Both sides register these payloads under the same version string.
        PayloadRegistrar registrar = event.registrar("access_v6");
        registrar.playToServer(Action.TYPE, Action.CODEC, (data, context) ->
                context.enqueueWork(() -> {
                    // An action counts only if the open menu is an AccessMenu with the packet's id
                    // that is still valid for the player; packets meant for a closed or replaced
                    // menu do nothing.
                    if (context.player().containerMenu instanceof AccessMenu access
                            && access.containerId == data.menuId
                            && access.stillValid(context.player())) {
                        access.apply(context.player(), data.action, data.code, data.value);
                    }
                }));
        registrar.playToClient(State.TYPE, State.CODEC,
                (data, context) -> context.enqueueWork(() -> receiver.accept(data)));
        registrar.playToServer(UnlinkDevice.TYPE, UnlinkDevice.CODEC, (data, context) ->
                context.enqueueWork(() -> {
                    // Unlink requests check only the container id; the request then goes to
                    // whichever of AccessMenu or KeypassMenu is open, and other menu types ignore
                    // it.
                    if (!(context.player() instanceof ServerPlayer player)
                            || player.containerMenu.containerId != data.menuId()) {
                        return;
                    }
                    if (player.containerMenu instanceof AccessMenu access) {
                        access.unlinkDevice(player, data);
                    }
                    if (player.containerMenu instanceof KeypassMenu keypass) {
                        keypass.unlinkDevice(player, data);
                    }
                }));
        registrar.playToClient(DeviceList.TYPE, DeviceList.CODEC,
                (data, context) -> context.enqueueWork(() -> deviceReceiver.accept(data)));
    }

    /** Menu action sent by the client; the code is limited to 64 characters. */
    public record Action(
            int menuId, int action, String code, int value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(AccessMenus.id("access_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
                StreamCodec.of((buffer, data) -> {
                    buffer.writeVarInt(data.menuId);
                    buffer.writeVarInt(data.action);
                    // The 64-character cap applies on both sides: writeUtf throws for a longer
                    // code, and readUtf(64) rejects one on decode.
                    buffer.writeUtf(data.code, 64);
                    buffer.writeVarInt(data.value);
                }, buffer -> new Action(buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt()));

        @Override public Type<Action> type() { return TYPE; }
    }

    /** Menu state sent to the client. */
    public record State(int menuId, String code, int level, int links, boolean editable,
            boolean redstone, boolean secured, boolean cameraAutomation, boolean meshDoor,
            boolean halfOpening, int irisOpeningPercent, String status) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(AccessMenus.id("access_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
                StreamCodec.of((buffer, data) -> {
                    buffer.writeVarInt(data.menuId);
                    buffer.writeUtf(data.code, 64);
                    buffer.writeVarInt(data.level);
                    buffer.writeVarInt(data.links);
                    buffer.writeBoolean(data.editable);
                    buffer.writeBoolean(data.redstone);
                    buffer.writeBoolean(data.secured);
                    buffer.writeBoolean(data.cameraAutomation);
                    buffer.writeBoolean(data.meshDoor);
                    buffer.writeBoolean(data.halfOpening);
                    // Sent as a single byte and read back signed, so only -128 to 127 round-trips;
                    // that covers 0 to 100 and the -1 set by the compatibility constructors.
                    buffer.writeByte(data.irisOpeningPercent);
                    // Status text may run to 512 characters, much longer than the code.
                    buffer.writeUtf(data.status, 512);
                }, buffer -> new State(buffer.readVarInt(), buffer.readUtf(64),
                        buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(),
                        buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                        buffer.readBoolean(), buffer.readBoolean(), buffer.readByte(),
                        buffer.readUtf(512)));

        /** Compatibility constructor without camera automation, mesh door or iris opening. */
        public State(int menuId, String code, int level, int links, boolean editable,
                boolean redstone, boolean secured, String status) {
            // Missing flags default to false and the iris percentage to -1.
            this(menuId, code, level, links, editable, redstone, secured, false,
                    false, false, -1, status);
        }

        /** Compatibility constructor without mesh door, half opening or iris opening. */
        public State(int menuId, String code, int level, int links, boolean editable,
                boolean redstone, boolean secured, boolean cameraAutomation, String status) {
            this(menuId, code, level, links, editable, redstone, secured, cameraAutomation,
                    false, false, -1, status);
        }

        /** Compatibility constructor without an iris opening percentage. */
        public State(int menuId, String code, int level, int links, boolean editable,
                boolean redstone, boolean secured, boolean cameraAutomation, boolean meshDoor,
                boolean halfOpening, String status) {
            this(menuId, code, level, links, editable, redstone, secured, cameraAutomation,
                    meshDoor, halfOpening, -1, status);
        }

        @Override public Type<State> type() { return TYPE; }
    }

    /** Requests removal of one linked device from the open menu. */
    public record UnlinkDevice(int menuId, UUID device, BlockPos position) implements CustomPacketPayload {
        public static final Type<UnlinkDevice> TYPE = new Type<>(AccessMenus.id("unlink_offline_device"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UnlinkDevice> CODEC =
                StreamCodec.of((buffer, data) -> {
                    buffer.writeVarInt(data.menuId);
                    buffer.writeUUID(data.device);
                    buffer.writeBlockPos(data.position);
                }, buffer -> new UnlinkDevice(buffer.readVarInt(), buffer.readUUID(),
                        buffer.readBlockPos()));

        @Override public Type<UnlinkDevice> type() { return TYPE; }
    }

    /** Devices linked to the terminal, sent to the client. */
    public record DeviceList(int menuId, List<TerminalDevices.Link> links) implements CustomPacketPayload {
        public static final Type<DeviceList> TYPE = new Type<>(AccessMenus.id("access_device_list"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DeviceList> CODEC =
                StreamCodec.of((buffer, data) -> {
                    buffer.writeVarInt(data.menuId);
                    // The count goes first, then each link's five fields in the exact order the
                    // decoder reads them back.
                    buffer.writeVarInt(data.links.size());
                    for (TerminalDevices.Link link : data.links) {
                        buffer.writeUUID(link.id());
                        buffer.writeBlockPos(link.position());
                        buffer.writeEnum(link.kind());
                        buffer.writeBoolean(link.available());
                        // Device names are capped at 32 characters on both encode and decode.
                        buffer.writeUtf(link.name(), 32);
                    }
                }, buffer -> {
                    int menu = buffer.readVarInt();
                    int size = buffer.readVarInt();
                    // The count is checked before the list is allocated; a negative count or one
                    // above MAX_LINKS throws and stops this packet from decoding.
                    if (size < 0 || size > TerminalDevices.MAX_LINKS) {
                        throw new IllegalArgumentException("Invalid access link list size");
                    }
                    var links = new ArrayList<TerminalDevices.Link>(size);
                    for (int i = 0; i < size; i++) {
                        links.add(new TerminalDevices.Link(buffer.readUUID(),
                                buffer.readBlockPos(), buffer.readEnum(TerminalDevices.Kind.class),
                                buffer.readBoolean(), buffer.readUtf(32)));
                    }
                    return new DeviceList(menu, links);
                });

        public DeviceList {
            // Both constructed and decoded lists end up as unmodifiable copies, and List.copyOf
            // throws on a null list or a null element.
            links = List.copyOf(links);
        }

        @Override public Type<DeviceList> type() { return TYPE; }
    }
}
