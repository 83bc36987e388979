/*
 * Records the size only; blaze3d's MainTarget allocates GL framebuffers.
 */
package com.mojang.blaze3d.pipeline;

// Stand-in for blaze3d's MainTarget, written for this project from the way the mod calls it.

/** The window's own picture. */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        resize(width, height, false);
    }
}
