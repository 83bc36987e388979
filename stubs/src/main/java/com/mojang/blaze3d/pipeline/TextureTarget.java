/*
 * Creates no GL texture, unlike blaze3d.
 */
package com.mojang.blaze3d.pipeline;

// Stand-in for blaze3d's TextureTarget, written for this project from the way the mod calls it.

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        resize(width, height, onOsx);
    }
}
