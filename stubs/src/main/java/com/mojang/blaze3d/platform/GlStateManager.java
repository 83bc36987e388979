package com.mojang.blaze3d.platform;

// Stand-in for blaze3d's GlStateManager, written for this project from the way the mod calls it.

import org.lwjgl.opengl.GL11;

/** GL state calls; the stand-in never touches native GL, so they do nothing. */
public final class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {}
    public static void _glBindBuffer(int target, int buffer) {}
    public static void _glBindVertexArray(int array) {}
    public static void _glUseProgram(int program) {}

    public enum SourceFactor {
        ONE(GL11.GL_ONE), ZERO(GL11.GL_ZERO), SRC_ALPHA(GL11.GL_SRC_ALPHA), ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        SourceFactor(int value) { this.value = value; }
    }

    public enum DestFactor {
        ONE(GL11.GL_ONE), ZERO(GL11.GL_ZERO), SRC_ALPHA(GL11.GL_SRC_ALPHA), ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) { this.value = value; }
    }

    private GlStateManager() {}
}
