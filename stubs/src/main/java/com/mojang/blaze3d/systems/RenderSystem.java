/*
 * Blaze3d guards these setters for the render thread; here every setter writes at once, from any
 * thread, and no call checks which thread it is on.
 */
package com.mojang.blaze3d.systems;

// Stand-in for blaze3d's RenderSystem, written for this project from the way the mod calls it.

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * Render state calls. The stand-in never touches native GL: it keeps the few values the mod reads
 * back (shader, shader colour, shader textures) and ignores the rest.
 */
public final class RenderSystem {
    private static ShaderInstance shader;
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static final int[] shaderTextures = new int[12];

    public static ShaderInstance getShader() { return shader; }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static int getShaderTexture(int unit) { return shaderTextures[unit]; }
    /**
     * A unit outside 0 to 11 throws ArrayIndexOutOfBoundsException here, where blaze3d ignores the
     * call.
     */
    public static void setShaderTexture(int unit, int texture) { shaderTextures[unit] = texture; }

    public static void activeTexture(int texture) {}
    public static void bindTexture(int texture) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void blendEquation(int equation) {}
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}

    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean write) {}
    public static void depthFunc(int function) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
    public static void enableScissor(int x, int y, int width, int height) {}
    public static void disableScissor() {}
    public static void viewport(int x, int y, int width, int height) {}
    public static void clearColor(float red, float green, float blue, float alpha) {}
    public static void clearDepth(double depth) {}
}
