// Stand-in for Minecraft's VarInt, written for this project from the way the mod calls it.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

/** Variable-length ints: 7 bits per byte, low bits first, high bit set while more bytes follow. */
public final class VarInt {
    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return buffer.writeByte(value);
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // Fails before reading a sixth byte, while Minecraft reads it and then throws
            // RuntimeException.
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
