/*
 * Size only: the GL calls are empty and the colour texture id is always 0, unlike blaze3d.
 */
package com.mojang.blaze3d.pipeline;

// Stand-in for blaze3d's RenderTarget, written for this project from the way the mod calls it.

/** An off-screen picture of a size; the stand-in holds the size only. */
public abstract class RenderTarget {
    public int width;
    public int height;

    protected RenderTarget(boolean useDepth) {}

    public void resize(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {}
    public void clear(boolean onOsx) {}
    public void bindWrite(boolean setViewport) {}
    public void destroyBuffers() {}
    public int getColorTextureId() { return 0; }
}
