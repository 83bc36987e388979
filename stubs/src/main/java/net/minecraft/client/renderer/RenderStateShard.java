package net.minecraft.client.renderer;

// Stand-in for Minecraft's RenderStateShard, written for this project from the way the mod calls it.

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** One piece of render state with its set-up and clean-up; the stand-in's pieces change nothing. */
public abstract class RenderStateShard {
    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard(() -> null);
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);

    protected final String name;

    public RenderStateShard(String name) { this.name = name; }

    public void setupRenderState() {}
    public void clearRenderState() {}

    @Override public String toString() { return name; }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * The supplier is dropped, as are the cull flag, depth function and write masks below;
         * Minecraft applies them in the shard's set-up.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader"); }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture:" + texture); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name); }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super("cull"); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function, int depthFunction) { super("depth_test"); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask"); }
    }
}
