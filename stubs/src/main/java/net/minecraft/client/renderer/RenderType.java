package net.minecraft.client.renderer;

// Stand-in for Minecraft's RenderType, written for this project from the way the mod calls it.

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * A named way of drawing. The texture-based ones are made once per texture, so they work as map
 * keys the way the mod uses them.
 */
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    private static RenderType named(String name, VertexFormat format) {
        return TYPES.computeIfAbsent(name, n -> new RenderType(n, format, VertexFormat.Mode.QUADS));
    }

    public static RenderType solid() { return named("solid", DefaultVertexFormat.BLOCK); }
    public static RenderType cutout() { return named("cutout", DefaultVertexFormat.BLOCK); }
    public static RenderType cutoutMipped() { return named("cutout_mipped", DefaultVertexFormat.BLOCK); }
    public static RenderType translucent() { return named("translucent", DefaultVertexFormat.BLOCK); }
    public static RenderType textBackground() { return named("text_background", DefaultVertexFormat.POSITION_COLOR); }
    public static RenderType entitySolid(ResourceLocation texture) { return named("entity_solid:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType entityCutout(ResourceLocation texture) { return named("entity_cutout:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return named("entity_cutout_no_cull:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return named("entity_translucent:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType eyes(ResourceLocation texture) { return named("eyes:" + texture, DefaultVertexFormat.NEW_ENTITY); }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Only the name, format and mode are kept; the buffer size, crumbling and sorting flags
        // and composite state are ignored, where Minecraft keeps them and draws with that state.
        return new RenderType(name, format, mode);
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }

    public static final class CompositeState {
        private CompositeState() {}

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        /** Takes the pieces; the stand-in draws nothing with them. */
        public static final class CompositeStateBuilder {
            public CompositeStateBuilder setShaderState(ShaderStateShard shard) { return this; }
            public CompositeStateBuilder setTextureState(TextureStateShard shard) { return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard shard) { return this; }
            public CompositeStateBuilder setCullState(CullStateShard shard) { return this; }
            public CompositeStateBuilder setDepthTestState(DepthTestStateShard shard) { return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard shard) { return this; }
            /**
             * The outline flag is dropped too.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
