// Stand-in for Minecraft's Tag, written for this project from the way the mod calls it.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A node of an NBT tree. The ids are those of the NBT binary format. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** Writes the payload only (no id, no name). */
    void write(DataOutput out) throws IOException;

    /** Estimated in-memory size, charged to the NbtAccounter when read. */
    int sizeInBytes();

    default String getAsString() { return toString(); }
}
