package net.minecraft.client.renderer;

// Stand-in for Minecraft's ShaderInstance, written for this project from the way the mod calls it.

import java.io.IOException;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.joml.Matrix4f;

/** A shader program by name; the stand-in compiles nothing. */
public class ShaderInstance {
    /**
     * Reads nothing and never throws, where Minecraft loads the program and throws IOException
     * when it cannot.
     */
    public ShaderInstance(ResourceManager resources, ResourceLocation name, VertexFormat format) throws IOException {}

    public Uniform safeGetUniform(String name) { return new Uniform(); }
    public void setSampler(String name, Object texture) {}
    public void clear() {}

    /** A shader input; the values it is given go nowhere. */
    public static final class Uniform {
        public void set(int value) {}
        public void set(float x, float y) {}
        public void set(Matrix4f value) {}
    }
}
