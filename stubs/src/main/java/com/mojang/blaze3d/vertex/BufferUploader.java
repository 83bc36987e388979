package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's BufferUploader, written for this project from the way the mod calls it.

/** Would send meshes to the GPU; the stand-in draws nothing. */
public final class BufferUploader {
    public static void invalidate() {}

    /**
     * Only closes the mesh; nothing is drawn.
     */
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
