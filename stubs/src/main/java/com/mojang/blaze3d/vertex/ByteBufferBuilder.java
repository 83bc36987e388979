package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's ByteBufferBuilder, written for this project from the way the mod calls it.

/** Memory for vertices; the stand-in keeps none. */
public class ByteBufferBuilder implements AutoCloseable {
    /**
     * Capacity is ignored; no native memory is allocated.
     */
    public ByteBufferBuilder(int capacity) {}

    @Override public void close() {}
}
