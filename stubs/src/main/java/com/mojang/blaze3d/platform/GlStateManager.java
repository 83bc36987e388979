/*
 * Every call is a no-op and each enum has one constant, unlike blaze3d's.
 */
package com.mojang.blaze3d.platform;

// Stand-in for blaze3d's GlStateManager, written for this project from the way the mod calls it.

/** GL state calls; the stand-in never touches native GL, so they do nothing. */
public final class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {}
    public static void _glBindBuffer(int target, int buffer) {}
    public static void _glBindVertexArray(int array) {}
    public static void _glUseProgram(int program) {}

    public enum SourceFactor { ONE }

    public enum DestFactor { ONE_MINUS_SRC_ALPHA }
}
