// Stand-in for Minecraft's NbtIo, written for this project from the way the mod calls it.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the NBT binary format: a root is (id, name, payload); the network form of a
 * tag is (id, payload). Files are gzip-compressed roots.
 */
public final class NbtIo {
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(id, in, accounter);
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : readPayload(id, in, accounter);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            write(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Missing parent folders are created here; the game's NbtIo does not create them.
        Files.createDirectories(file.toAbsolutePath().getParent());
        writeCompressed(tag, Files.newOutputStream(file));
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return read(in, accounter);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        return readCompressed(Files.newInputStream(file), accounter);
    }

    private static Tag readPayload(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        // Here every tag, leaves included, counts as one level of depth; the game pushes depth
        // only for compounds and lists, so the same maxDepth admits one level less nesting here.
        accounter.pushDepth();
        try {
            Tag tag = switch (id) {
                case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
                case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
                case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
                case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
                case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
                case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
                case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
                case Tag.TAG_BYTE_ARRAY -> {
                    byte[] data = new byte[length(in, accounter, 1)];
                    in.readFully(data);
                    yield new ByteArrayTag(data);
                }
                case Tag.TAG_INT_ARRAY -> {
                    int[] data = new int[length(in, accounter, 4)];
                    for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                    yield new IntArrayTag(data);
                }
                case Tag.TAG_LONG_ARRAY -> {
                    long[] data = new long[length(in, accounter, 8)];
                    for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                    yield new LongArrayTag(data);
                }
                case Tag.TAG_LIST -> {
                    byte type = in.readByte();
                    int size = length(in, accounter, 4);
                    if (type == Tag.TAG_END && size > 0) throw new IOException("Missing type on ListTag");
                    ListTag list = new ListTag();
                    for (int i = 0; i < size; i++) list.add(readPayload(type, in, accounter));
                    yield list;
                }
                case Tag.TAG_COMPOUND -> {
                    CompoundTag compound = new CompoundTag();
                    for (byte type; (type = in.readByte()) != Tag.TAG_END; ) {
                        String key = in.readUTF();
                        accounter.accountBytes(36 + 2L * key.length());
                        compound.put(key, readPayload(type, in, accounter));
                    }
                    yield compound;
                }
                default -> throw new IOException("Invalid tag id: " + id);
            };
            accounter.accountBytes(tag instanceof CompoundTag || tag instanceof ListTag ? 48 : tag.sizeInBytes());
            return tag;
        } finally {
            accounter.popDepth();
        }
    }

    private static int length(DataInput in, NbtAccounter accounter, int elementSize) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        accounter.accountBytes(24 + (long) elementSize * length);
        return length;
    }
}
