package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's Tesselator, written for this project from the way the mod calls it.

public class Tesselator {
    /**
     * Made at class load; blaze3d's needs init first.
     */
    private static final Tesselator INSTANCE = new Tesselator();
    private final ByteBufferBuilder buffer = new ByteBufferBuilder(1536);

    public static Tesselator getInstance() { return INSTANCE; }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(buffer, mode, format); }
}
