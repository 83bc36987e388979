/*
 * Counts vertices only; blaze3d writes each attribute into the ByteBufferBuilder, which is ignored
 * here.
 */
package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's BufferBuilder, written for this project from the way the mod calls it.

/** A vertex consumer that counts the vertices it is given and keeps nothing else. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {}

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        MeshData mesh = new MeshData(vertices);
        vertices = 0;
        return mesh;
    }
}
