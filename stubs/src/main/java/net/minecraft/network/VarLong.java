// Stand-in for Minecraft's VarLong, written for this project from the way the mod calls it.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

/** Variable-length longs, as VarInt. */
public final class VarLong {
    public static ByteBuf write(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buffer.writeByte((int) value);
    }

    public static long read(ByteBuf buffer) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            // Fails before reading an eleventh byte, while Minecraft reads it and then throws
            // RuntimeException.
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
