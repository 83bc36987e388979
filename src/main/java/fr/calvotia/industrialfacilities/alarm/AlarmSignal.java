/*
 * Server-to-client payload telling a client to start or stop an alarm sound at a position in a
 * dimension, with its sound and radius. The codec writes and reads fields in declaration order.
 * receiver is a static hook that the AlarmContent handler calls on the client main thread; it does
 * nothing until replaced.
 */
package fr.calvotia.industrialfacilities.alarm;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AlarmSignal(
        ResourceLocation dimension, BlockPos pos, ResourceLocation sound, int range,
        boolean active) implements CustomPacketPayload {
    public static Consumer<AlarmSignal> receiver = s -> {};
    public static final Type<AlarmSignal> TYPE = new Type<>(AlarmContent.id("alarm_signal"));
    public static final StreamCodec<FriendlyByteBuf, AlarmSignal> CODEC = StreamCodec.of(
        (b, p) -> { b.writeResourceLocation(p.dimension); b.writeBlockPos(p.pos); b.writeResourceLocation(p.sound); b.writeVarInt(p.range); b.writeBoolean(p.active); },
        b -> new AlarmSignal(b.readResourceLocation(), b.readBlockPos(),
            b.readResourceLocation(), b.readVarInt(), b.readBoolean()));

    @Override public Type<AlarmSignal> type() { return TYPE; }
}
