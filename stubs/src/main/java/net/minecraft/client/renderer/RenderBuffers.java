package net.minecraft.client.renderer;

// Stand-in for Minecraft's RenderBuffers, written for this project from the way the mod calls it.

/** The buffers the game draws through. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
