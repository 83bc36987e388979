package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's MeshData, written for this project from the way the mod calls it.

/** The vertices a BufferBuilder was given, counted only. */
public class MeshData implements AutoCloseable {
    /**
     * Ignores the count.
     */
    MeshData(int vertexCount) {}

    @Override public void close() {}
}
