/*
 * Defines the camera screen's network traffic: Action and UnlinkOffline payloads go from client to
 * server, and State goes from server to client. Each payload is a record whose StreamCodec writes
 * and reads fields in one fixed order, so a field added to a record must be added at the same
 * position in both halves. Programs travel as NBT serialized into a length-prefixed byte array,
 * capped at MAX_PROGRAM_BYTES when encoding and when decoding. The network method registers all
 * three payloads. Server-side handlers pass messages to the player's open CameraMenu, and received
 * State goes to the static receiver hook.
 */
package fr.calvotia.industrialfacilities.camera.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "industrial_facilities")
public final class CameraMessages {
    /**
     * Byte cap for a serialized program, checked by programFits, writeProgram and readProgram
     * alike; 32,768 bytes is 32 KiB.
     */
    public static final int MAX_PROGRAM_BYTES = 32_768;
    /**
     * Upper bound on the links carried in one State; the encoder throws when it is exceeded, and
     * the decoder rejects a count below zero or above it.
     */
    public static final int MAX_LINKS = 24;
    /**
     * Client-side hook that is handed every decoded State on the main thread. The default consumer
     * does nothing, so states are discarded until some code assigns a real one; as a plain static
     * field, a new assignment replaces the previous consumer.
     */
    public static Consumer<State> receiver = state -> { };

    /**
     * Client-to-server request from the camera menu. menuId must equal the open server menu's
     * containerId for the message to be applied, and CameraMenu.apply decides what action, value
     * and the other fields mean.
     */
    public record Action(
            int menuId,
            int action,
            int value,
            int range,
            float yaw,
            float pitch,
            CompoundTag program,
            int requestId,
            boolean sweepEnabled,
            float sweepAngle,
            int sweepPeriodTicks,
            boolean stagesEnabled,
            int alertTicks,
            int resetTicks,
            boolean haloEnabled
    ) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(CameraMenus.id("camera_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    // Field order here must mirror the constructor argument order in the decoder
                    // below, because the buffer carries no field names; swapping two varints would
                    // silently shift every later value.
                    buffer.writeVarInt(value.menuId);
                    buffer.writeVarInt(value.action);
                    buffer.writeVarInt(value.value);
                    buffer.writeVarInt(value.range);
                    buffer.writeFloat(value.yaw);
                    buffer.writeFloat(value.pitch);
                    // A program over MAX_PROGRAM_BYTES makes writeProgram throw
                    // IllegalArgumentException, so an oversized program fails while the client
                    // encodes and is never sent.
                    writeProgram(buffer, value.program);
                    buffer.writeVarInt(value.requestId);
                    buffer.writeBoolean(value.sweepEnabled);
                    buffer.writeFloat(value.sweepAngle);
                    buffer.writeVarInt(value.sweepPeriodTicks);
                    buffer.writeBoolean(value.stagesEnabled);
                    buffer.writeVarInt(value.alertTicks);
                    buffer.writeVarInt(value.resetTicks);
                    buffer.writeBoolean(value.haloEnabled);
                },
                buffer -> new Action(
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readFloat(),
                        buffer.readFloat(),
                        readProgram(buffer),
                        buffer.readVarInt(),
                        buffer.readBoolean(),
                        buffer.readFloat(),
                        buffer.readVarInt(),
                        buffer.readBoolean(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readBoolean()
                )
        );

        /**
         * Copies the program so that later changes to the caller's tag do not alter the message; a
         * null program fails here with a NullPointerException.
         */
        public Action {
            program = program.copy();
        }

        /**
         * Shorter form for callers without stage or halo settings: it fills in stagesEnabled
         * false, alertTicks 60, resetTicks 40 and haloEnabled true.
         */
        public Action(
                int menuId,
                int action,
                int value,
                int range,
                float yaw,
                float pitch,
                CompoundTag program,
                int requestId,
                boolean sweepEnabled,
                float sweepAngle,
                int sweepPeriodTicks
        ) {
            this(menuId, action, value, range, yaw, pitch, program, requestId, sweepEnabled,
                    sweepAngle, sweepPeriodTicks, false, 60, 40, true);
        }

        /**
         * Adds sweep defaults of off, angle 30.0 and period 160 ticks, and the eleven-argument
         * form then adds the stage defaults.
         */
        public Action(
                int menuId,
                int action,
                int value,
                int range,
                float yaw,
                float pitch,
                CompoundTag program,
                int requestId
        ) {
            this(menuId, action, value, range, yaw, pitch, program, requestId, false, 30.0F, 160);
        }

        /**
         * Same defaults as the form above, with requestId 0.
         */
        public Action(int menuId, int action, int value, int range, float yaw, float pitch, CompoundTag program) {
            this(menuId, action, value, range, yaw, pitch, program, 0, false, 30.0F, 160);
        }

        /**
         * Returns a fresh copy on each call, so a handler that edits the returned tag cannot
         * change what other readers of the record see.
         */
        @Override public CompoundTag program() {
            return program.copy();
        }

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * Client-to-server request that names a device by UUID along with the menu and request ids;
     * CameraMenu.applyUnlink decides what it removes.
     */
    public record UnlinkOffline(int menuId, int requestId, UUID device) implements CustomPacketPayload {
        public static final Type<UnlinkOffline> TYPE = new Type<>(CameraMenus.id("camera_unlink_offline"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UnlinkOffline> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarInt(value.menuId);
                    buffer.writeVarInt(value.requestId);
                    buffer.writeUUID(value.device);
                },
                buffer -> new UnlinkOffline(buffer.readVarInt(), buffer.readVarInt(), buffer.readUUID())
        );

        @Override
        public Type<UnlinkOffline> type() {
            return TYPE;
        }
    }

    /**
     * One linked device as shown to the client; the State codec limits kind to 16 characters and
     * name to 64 and throws on longer strings.
     */
    public record Link(UUID id, String kind, BlockPos position, String name, boolean available) { }

    /**
     * Server-to-client snapshot of the camera menu: the program, the links, aim, sweep and stage
     * settings, and status text.
     */
    public record State(
            int menuId,
            int revision,
            boolean editable,
            boolean running,
            CompoundTag program,
            List<Link> links,
            int range,
            float yaw,
            float pitch,
            String status,
            String runtimeStatus,
            int actionSerial,
            int requestId,
            boolean sweepEnabled,
            float sweepAngle,
            int sweepPeriodTicks,
            boolean stagesEnabled,
            int alertTicks,
            int resetTicks,
            boolean haloEnabled,
            int stage,
            long stageRevision,
            int occupiedTicks,
            int quietTicks
    ) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(CameraMenus.id("camera_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarInt(value.menuId);
                    buffer.writeVarInt(value.revision);
                    buffer.writeBoolean(value.editable);
                    buffer.writeBoolean(value.running);
                    writeProgram(buffer, value.program);
                    // Checked before the count is written, so an oversized list stops the encoding
                    // instead of producing a packet the decoder would reject.
                    if (value.links.size() > MAX_LINKS) {
                        throw new IllegalArgumentException("Too many camera links");
                    }
                    buffer.writeVarInt(value.links.size());
                    for (Link link : value.links) {
                        buffer.writeUUID(link.id);
                        buffer.writeUtf(link.kind, 16);
                        buffer.writeBlockPos(link.position);
                        buffer.writeUtf(link.name, 64);
                        buffer.writeBoolean(link.available);
                    }
                    buffer.writeVarInt(value.range);
                    buffer.writeFloat(value.yaw);
                    buffer.writeFloat(value.pitch);
                    // Both status strings are limited to 512 characters, matching readUtf(512) in
                    // the decoder.
                    buffer.writeUtf(value.status, 512);
                    buffer.writeUtf(value.runtimeStatus, 512);
                    buffer.writeVarInt(value.actionSerial);
                    buffer.writeVarInt(value.requestId);
                    buffer.writeBoolean(value.sweepEnabled);
                    buffer.writeFloat(value.sweepAngle);
                    buffer.writeVarInt(value.sweepPeriodTicks);
                    buffer.writeBoolean(value.stagesEnabled);
                    buffer.writeVarInt(value.alertTicks);
                    buffer.writeVarInt(value.resetTicks);
                    buffer.writeBoolean(value.haloEnabled);
                    buffer.writeVarInt(value.stage);
                    // stageRevision is a long, so it is written as a variable-length long and read
                    // back with readVarLong.
                    buffer.writeVarLong(value.stageRevision);
                    buffer.writeVarInt(value.occupiedTicks);
                    buffer.writeVarInt(value.quietTicks);
                },
                buffer -> {
                    // The fields before the link list are read into locals first, because the list
                    // has to be read from the buffer between them and the later fields.
                    int menuId = buffer.readVarInt(), revision = buffer.readVarInt();
                    boolean editable = buffer.readBoolean(), running = buffer.readBoolean();
                    CompoundTag program = readProgram(buffer);
                    int count = buffer.readVarInt();
                    // The count is checked before the list is allocated, so a bad count cannot
                    // size the list or drive a long read loop; 25 and -1 both throw.
                    if (count < 0 || count > MAX_LINKS) {
                        throw new IllegalArgumentException("Invalid camera link count");
                    }
                    List<Link> links = new ArrayList<>(count);
                    for (int index = 0; index < count; ++index) {
                        links.add(new Link(
                                buffer.readUUID(),
                                buffer.readUtf(16),
                                buffer.readBlockPos(),
                                buffer.readUtf(64),
                                buffer.readBoolean()
                        ));
                    }
                    // The remaining reads are constructor arguments, which Java evaluates left to
                    // right, so they follow the writer's order from range to quietTicks.
                    return new State(
                            menuId,
                            revision,
                            editable,
                            running,
                            program,
                            links,
                            buffer.readVarInt(),
                            buffer.readFloat(),
                            buffer.readFloat(),
                            buffer.readUtf(512),
                            buffer.readUtf(512),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readBoolean(),
                            buffer.readFloat(),
                            buffer.readVarInt(),
                            buffer.readBoolean(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readBoolean(),
                            buffer.readVarInt(),
                            buffer.readVarLong(),
                            buffer.readVarInt(),
                            buffer.readVarInt()
                    );
                }
        );

        /**
         * The tag is copied, and links becomes an unmodifiable list, which also throws if any
         * element is null.
         */
        public State {
            program = program.copy();
            links = List.copyOf(links);
        }

        /**
         * Fills in the stage fields for callers that lack them: stagesEnabled false, alertTicks
         * 60, resetTicks 40, haloEnabled true, stage 1, stageRevision 0 and both tick counters 0.
         */
        public State(
                int menuId,
                int revision,
                boolean editable,
                boolean running,
                CompoundTag program,
                List<Link> links,
                int range,
                float yaw,
                float pitch,
                String status,
                String runtimeStatus,
                int actionSerial,
                int requestId,
                boolean sweepEnabled,
                float sweepAngle,
                int sweepPeriodTicks
        ) {
            this(menuId, revision, editable, running, program, links, range, yaw,
                    pitch, status, runtimeStatus, actionSerial, requestId, sweepEnabled, sweepAngle,
                    sweepPeriodTicks, false, 60, 40, true, 1, 0L, 0, 0);
        }

        /**
         * Adds sweep defaults of off, 30.0 and 160 ticks, then delegates to the sixteen-argument
         * form.
         */
        public State(
                int menuId,
                int revision,
                boolean editable,
                boolean running,
                CompoundTag program,
                List<Link> links,
                int range,
                float yaw,
                float pitch,
                String status,
                String runtimeStatus,
                int actionSerial,
                int requestId
        ) {
            this(menuId, revision, editable, running, program, links, range, yaw, pitch,
                    status, runtimeStatus, actionSerial, requestId, false, 30.0F, 160);
        }

        /**
         * Same chain, with actionSerial and requestId both 0.
         */
        public State(
                int menuId,
                int revision,
                boolean editable,
                boolean running,
                CompoundTag program,
                List<Link> links,
                int range,
                float yaw,
                float pitch,
                String status,
                String runtimeStatus
        ) {
            this(menuId, revision, editable, running, program, links, range, yaw, pitch,
                    status, runtimeStatus, 0, 0, false, 30.0F, 160);
        }

        /**
         * Returns a copy, for the same reason as Action.program.
         */
        @Override public CompoundTag program() {
            return program.copy();
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /** Whether the encoded program stays within the wire budget. */
    public static boolean programFits(CompoundTag program) {
        // Serializes the tag the same way writeProgram does, so true means the tag can be sent; a
        // tag that encodes to 32,769 bytes returns false, and so does an IOException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(program, new DataOutputStream(bytes));
            return bytes.size() <= MAX_PROGRAM_BYTES;
        } catch (IOException exception) {
            return false;
        }
    }

    private static void writeProgram(RegistryFriendlyByteBuf buffer, CompoundTag program) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(program, new DataOutputStream(bytes));
            // The limit applies to the fully encoded bytes, not to the number of tags.
            if (bytes.size() > MAX_PROGRAM_BYTES) {
                throw new IllegalArgumentException("Camera program too large");
            }
            buffer.writeByteArray(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot encode camera program", exception);
        }
    }

    private static CompoundTag readProgram(RegistryFriendlyByteBuf buffer) {
        // The max-length argument makes the read fail on a declared length above MAX_PROGRAM_BYTES
        // before any array is allocated.
        byte[] encoded = buffer.readByteArray(MAX_PROGRAM_BYTES);
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
            // The accounter allows 4 × 32,768 = 131,072 units, more than the wire cap, because it
            // charges an estimated in-memory size for each tag rather than counting wire bytes.
            CompoundTag program = NbtIo.read(input, NbtAccounter.create(MAX_PROGRAM_BYTES * 4L));
            // If available() is not zero, bytes were left after the compound tag, so trailing data
            // is rejected rather than ignored.
            if (program == null || input.available() != 0) {
                throw new IllegalArgumentException("Invalid camera program");
            }
            return program;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot decode camera program", exception);
        }
    }

    @SubscribeEvent
    public static void network(final RegisterPayloadHandlersEvent event) {
        // All three payloads are registered under this version string.
        PayloadRegistrar registrar = event.registrar("camera_native_v5");
        registrar.playToServer(
                Action.TYPE,
                Action.CODEC,
                (message, context) -> context.enqueueWork(() -> {
                    // enqueueWork runs this body on the main game thread, after the codec has
                    // already decoded the message on the network thread.
                    AbstractContainerMenu active = context.player().containerMenu;
                    // The message is applied only when the open menu is a CameraMenu with the same
                    // containerId that the player can still use, so a message for a closed or
                    // replaced menu is dropped.
                    if (active instanceof CameraMenu menu
                            && menu.containerId == message.menuId && menu.stillValid(context.player())) {
                        menu.apply(context.player(), message);
                    }
                })
        );
        registrar.playToServer(
                UnlinkOffline.TYPE,
                UnlinkOffline.CODEC,
                (message, context) -> context.enqueueWork(() -> {
                    AbstractContainerMenu active = context.player().containerMenu;
                    // Passes the whole message, with its menuId and requestId, to the player's
                    // open CameraMenu.
                    if (active instanceof CameraMenu menu) {
                        menu.applyUnlink(context.player(), message);
                    }
                })
        );
        // Each State is delivered on the client main thread to whatever consumer receiver holds at
        // that moment.
        registrar.playToClient(
                State.TYPE,
                State.CODEC,
                (message, context) -> context.enqueueWork(() -> receiver.accept(message))
        );
    }

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private CameraMessages() {
    }
}
