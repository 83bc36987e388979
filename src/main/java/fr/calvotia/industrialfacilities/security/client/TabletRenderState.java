/*
 * Captures the OpenGL and RenderSystem state that drawing to another target disturbs, so it can be
 * put back afterwards. The field initializers read framebuffer bindings, enable flags, depth and
 * blend settings, the active texture, program and buffer bindings, clear values, and Minecraft's
 * tracked shader, color and texture at the moment the object is built. The constructor then fills
 * the array-valued fields. bindCaller returns output to the captured framebuffers and viewport at
 * any point, and close reapplies everything. Wrapping the changes in try-with-resources therefore
 * restores the state even when the block throws.
 */
package fr.calvotia.industrialfacilities.security.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/// Snapshot of the GL and `RenderSystem` state taken on construction and restored on close.
final class TabletRenderState implements AutoCloseable {

    /**
     * Field initializers run in declaration order before the constructor body, so every value here
     * reflects the GL state at the moment of construction.
     */
    private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int[] viewport = new int[4];
    private final int[] scissor = new int[4];
    private final boolean[] colorMask = new boolean[4];
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean scissored = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final int equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    private final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    /**
     * RenderSystem's own record of the texture for shader sampler 0, kept apart from the raw GL
     * binding saved in texture.
     */
    private final int shaderTexture = RenderSystem.getShaderTexture(0);
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    private final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    /**
     * Assigned in the constructor, after the active texture unit has been switched to unit 0.
     */
    private final int texture;
    /**
     * Cloned so the saved color is independent of the array RenderSystem returns.
     */
    private final float[] shaderColor = RenderSystem.getShaderColor().clone();
    /**
     * May be null when no shader is set; close hands it back unchanged.
     */
    private final ShaderInstance shader = RenderSystem.getShader();
    /**
     * The element buffer binding is held by the bound vertex array, so it only means something
     * together with vao.
     */
    private final int element = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
    private final float[] clearColor = new float[4];
    private final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);

    TabletRenderState() {
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, this.scissor);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, this.clearColor);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // GL reports the write mask as four GLboolean bytes, and any nonzero byte means that
            // channel is writable; the stack buffer is released when the try block ends.
            ByteBuffer mask = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) {
                this.colorMask[i] = mask.get(i) != 0;
            }
        }
        // GL_TEXTURE_BINDING_2D is per unit, so unit 0 is selected to read it and the caller's
        // active unit is reselected right after, leaving the state as found.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        this.texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.activeTexture(this.active);
    }

    /// Rebinds the caller's draw and read framebuffers and its viewport.
    void bindCaller() {
        // Can be called while the snapshot is open to draw to the caller's targets again without
        // putting back any other state.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.draw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.read);
        RenderSystem.viewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
    }

    /**
     * Clears the shader currently set in RenderSystem first, then rebinds the caller's targets and
     * works through depth, masks, cull, blend, scissor, textures, color, shader, program and clear
     * values, ending with the buffer bindings.
     */
    @Override
    public void close() {
        var current = RenderSystem.getShader();
        if (current != null) {
            current.clear();
        }
        this.bindCaller();
        RenderSystem.depthFunc(this.depthFunc);
        RenderSystem.depthMask(this.depthMask);
        if (this.depth) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        RenderSystem.colorMask(this.colorMask[0], this.colorMask[1], this.colorMask[2], this.colorMask[3]);
        if (this.cull) RenderSystem.enableCull();
        else RenderSystem.disableCull();
        RenderSystem.blendFuncSeparate(this.srcRgb, this.dstRgb, this.srcAlpha, this.dstAlpha);
        org.lwjgl.opengl.GL20.glBlendEquationSeparate(this.equationRgb, this.equationAlpha);
        if (this.blend) RenderSystem.enableBlend();
        else RenderSystem.disableBlend();
        // RenderSystem sets the scissor box only through enableScissor, so the saved box is
        // applied first and the test is switched off again if it was off at capture.
        RenderSystem.enableScissor(this.scissor[0], this.scissor[1], this.scissor[2], this.scissor[3]);
        if (!this.scissored) RenderSystem.disableScissor();
        // Mirrors the capture: unit 0 is selected to rebind its 2D texture, and the saved active
        // unit is restored afterwards.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(this.texture);
        RenderSystem.setShaderTexture(0, this.shaderTexture);
        RenderSystem.activeTexture(this.active);
        RenderSystem.setShaderColor(this.shaderColor[0], this.shaderColor[1], this.shaderColor[2], this.shaderColor[3]);
        // Restores Minecraft's tracked shader; the raw program is rebound separately next because
        // the captured GL program need not match that shader.
        RenderSystem.setShader(() -> this.shader);
        GlStateManager._glUseProgram(this.program);
        RenderSystem.clearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
        RenderSystem.clearDepth(this.clearDepth);
        // Placed before the vertex array and buffer rebinds so that whatever BufferUploader resets
        // cannot undo them.
        BufferUploader.invalidate();
        GlStateManager._glBindVertexArray(this.vao);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, this.array);
        // Binding an element buffer writes into the bound vertex array, so it is only reapplied
        // when a nonzero vertex array was captured.
        if (this.vao != 0) {
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, this.element);
        }
    }
}
