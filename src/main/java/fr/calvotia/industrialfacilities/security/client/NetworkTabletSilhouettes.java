/*
 * Draws outline silhouettes around tablet network endpoints on the client, using two offscreen
 * targets the size of the main target. For each endpoint whose inflated bounds pass the frustum
 * test, the model is drawn in one flat colour into the mask target, limited by a scissor to its
 * projected screen rectangle. The edge shader then reads that mask and blends its result into the
 * contours target. After the loop, the contours target is drawn once with the edge shader in
 * composite mode. Registering shaders marks the per-texture mask render types and buffers for a
 * rebuild on the next render, and logging out frees both targets.
 */
package fr.calvotia.industrialfacilities.security.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager.DestFactor;
import com.mojang.blaze3d.platform.GlStateManager.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/** Two-texture tablet silhouette: a model mask plus a composite-only edge. */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class NetworkTabletSilhouettes {
    /**
     * Passed to maskObserver once an endpoint's mask is flushed: the mask target, the scissored
     * clear rectangle in pixels from the bottom-left, the running frame counter and the partial
     * tick.
     */
    public record MaskFrame(NetworkTabletOutlines.Outline endpoint, RenderTarget target,
            int left, int bottom, int width, int height, long frame, float partial) {}

    /**
     * When non-null, this is called for each drawn endpoint after its mask batch is flushed and
     * before the edge pass samples the mask.
     */
    public static Consumer<MaskFrame> maskObserver;
    /**
     * Set by the registration callbacks in shaders(); render returns 0 until both shaders are set.
     */
    private static ShaderInstance maskShader;
    private static ShaderInstance edgeShader;
    /**
     * The mask target has a depth buffer, so nearer parts of a model hide farther ones within the
     * mask; the contours target is colour only.
     */
    private static TextureTarget mask;
    private static TextureTarget contours;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path);
    }

    /**
     * Screen rectangle in pixels with its origin at the bottom-left, the same convention
     * enableScissor uses.
     */
    private record Rect(int left, int bottom, int width, int height) {
        /**
         * Grows every side by amount, clamped to [0, maxRight] across and [0, maxTop] up. Example:
         * (5, 5, 20, 10).expand(10, 100, 100) gives (0, 0, 35, 25).
         */
        Rect expand(int amount, int maxRight, int maxTop) {
            int x = Math.max(0, left - amount), y = Math.max(0, bottom - amount);
            int r = Math.min(maxRight, left + width + amount), t = Math.min(maxTop, bottom + height + amount);
            return new Rect(x, y, r - x, t - y);
        }
    }
    /**
     * Keyed by identity, so a model's render type matches only if it is the very instance stored
     * here; types not found are dropped by colored().
     */
    private static final Map<RenderType, ResourceLocation> textures = new IdentityHashMap<>();
    /**
     * One mask render type per texture, created in registerTexture.
     */
    private static final Map<ResourceLocation, RenderType> maskTypes = new HashMap<>();
    /**
     * Gives each mask type its own buffer in the immediate buffer source; any other type falls
     * back to the shared fallback buffer.
     */
    private static final LinkedHashMap<RenderType, ByteBufferBuilder> builders = new LinkedHashMap<>();
    private static ByteBufferBuilder fallback;
    private static MultiBufferSource.BufferSource buffers;
    /**
     * Starts true and is set again by shaders(), so the first render after a shader load rebuilds
     * the tables and buffers.
     */
    private static boolean dirty = true;
    /**
     * Incremented once per render call that gets past the early checks, and reported in MaskFrame.
     */
    private static long frame;

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("network_tablet_mask"), DefaultVertexFormat.POSITION_TEX_COLOR),
                instance -> maskShader = instance);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                id("network_tablet_silhouette"), DefaultVertexFormat.POSITION_TEX_COLOR),
                instance -> edgeShader = instance);
        // The mask types hold the shader through a supplier, but the tables are still rebuilt
        // after every reload.
        dirty = true;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { releaseTargets(); }

    public static RenderTarget maskTarget() { return mask; }
    public static RenderTarget contoursTarget() { return contours; }
    /**
     * Destroys the GPU buffers and nulls both fields, so the next ensure allocates fresh targets.
     */
    private static void releaseTargets() {
        if (mask != null) mask.destroyBuffers();
        if (contours != null) contours.destroyBuffers();
        mask = null;
        contours = null;
    }

    /**
     * Reallocates both targets when the mask is missing or its size differs from the request (for
     * example, after a resize from 1920x1080 to 1280x720), then rebuilds the tables only when
     * dirty is set.
     */
    private static void ensure(int width, int height) {
        if (mask == null || mask.width != width || mask.height != height) {
            releaseTargets();
            mask = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            contours = new TextureTarget(width, height, false, Minecraft.ON_OSX);
            mask.setClearColor(0, 0, 0, 0);
            contours.setClearColor(0, 0, 0, 0);
        }
        if (!dirty) return;
        // Old buffers are closed before their maps are cleared so they are not left open. Clearing
        // unknown lets each unsupported type warn again after a rebuild.
        for (var builder : builders.values()) builder.close();
        builders.clear();
        if (fallback != null) fallback.close();
        textures.clear();
        maskTypes.clear();
        unknown.clear();
        // The block atlas is registered first, then every .png under textures in the mod's
        // namespace.
        registerTexture(TextureAtlas.LOCATION_BLOCKS);
        Minecraft minecraft = Minecraft.getInstance();
        for (ResourceLocation texture : minecraft.getResourceManager().listResources("textures",
                location -> location.getNamespace().equals("industrial_facilities")
                        && location.getPath().endsWith(".png")).keySet()) {
            registerTexture(texture);
        }
        // Chunk-layer types sample the block atlas, so their vertices go to the block atlas mask
        // type.
        textures.put(RenderType.solid(), TextureAtlas.LOCATION_BLOCKS);
        textures.put(RenderType.cutout(), TextureAtlas.LOCATION_BLOCKS);
        textures.put(RenderType.cutoutMipped(), TextureAtlas.LOCATION_BLOCKS);
        textures.put(RenderType.translucent(), TextureAtlas.LOCATION_BLOCKS);
        fallback = new ByteBufferBuilder(1536);
        buffers = MultiBufferSource.immediateWithBuffers(builders, fallback);
        dirty = false;
    }

    private static void registerTexture(ResourceLocation texture) {
        textures.put(RenderType.entitySolid(texture), texture);
        textures.put(RenderType.entityCutout(texture), texture);
        textures.put(RenderType.entityCutoutNoCull(texture), texture);
        textures.put(RenderType.entityTranslucent(texture), texture);
        textures.put(RenderType.eyes(texture), texture);
        // The name is suffixed with the current map size so each mask type gets a distinct name.
        // The shader comes from a supplier so the current maskShader is used at draw time, with no
        // culling, a LEQUAL depth test, and writes to both colour and depth.
        RenderType type = RenderType.create("industrial_tablet_mask_" + maskTypes.size(),
                DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> maskShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE).createCompositeState(false));
        maskTypes.put(texture, type);
        builders.put(type, new ByteBufferBuilder(1536));
    }

    /**
     * Render types already warned about, so each unsupported type is logged once per rebuild.
     */
    private static final Set<RenderType> unknown = new HashSet<>();
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        public VertexConsumer addVertex(float x, float y, float z) { return this; }
        public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };

    /**
     * Returns a buffer source that sends vertices of any recognised type to its texture's mask
     * type. RGB is replaced by the low 24 bits of color and the model's alpha is kept, so texture
     * cutouts survive. Lightmap, overlay and normal are dropped because the mask format holds only
     * position, texture and colour. Example: 0x33CCFF gives r=51, g=204, b=255.
     */
    private static MultiBufferSource colored(int color) {
        return original -> {
            ResourceLocation texture = textures.get(original);
            if (texture == null) {
                if (unknown.add(original)) IndustrialFacilitiesMod.LOGGER.warn("Unsupported tablet model material: {}", original);
                return DISCARD;
            }
            VertexConsumer out = buffers.getBuffer(maskTypes.get(texture));
            return new VertexConsumer() {
                public VertexConsumer addVertex(float x, float y, float z) { out.addVertex(x, y, z); return this; }
                public VertexConsumer setColor(int r, int g, int b, int a) {
                    out.setColor((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, a);
                    return this;
                }
                public VertexConsumer setUv(float u, float v) { out.setUv(u, v); return this; }
                public VertexConsumer setUv1(int u, int v) { return this; }
                public VertexConsumer setUv2(int u, int v) { return this; }
                public VertexConsumer setNormal(float x, float y, float z) { return this; }
            };
        };
    }

    /**
     * Inflates the bounds by 0.8 for cameras, 0.2 for doors and 0.06 otherwise. The projected
     * rectangle comes from this box, so it sets how much screen area is cleared and drawn for the
     * endpoint.
     */
    private static AABB envelope(NetworkTabletOutlines.Outline endpoint) {
        return endpoint.bounds().inflate(
                endpoint.kind().equals("camera") ? 0.8D : endpoint.kind().equals("door") ? 0.2D : 0.06D);
    }

    /**
     * Each of the 8 corners is moved relative to the eye, transformed by the model-view and
     * projection matrices, divided by w and mapped to pixels. Example: NDC x = -0.5 at width 1000
     * gives (-0.25 + 0.5) * 1000 = 250. If any corner is at or behind the eye (w <= 0.001), the
     * whole screen is returned, because the division would be invalid. The method returns null
     * when the clamped rectangle is empty.
     */
    private static Rect project(AABB box, RenderLevelStageEvent event, int width, int height) {
        Vec3 eye = event.getCamera().getPosition();
        double left = width, bottom = height, right = 0, top = 0;
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) {
            Vector4f p = new Vector4f((float) ((x == 0 ? box.minX : box.maxX) - eye.x),
                    (float) ((y == 0 ? box.minY : box.maxY) - eye.y),
                    (float) ((z == 0 ? box.minZ : box.maxZ) - eye.z), 1);
            event.getModelViewMatrix().transform(p);
            event.getProjectionMatrix().transform(p);
            if (p.w <= 0.001f) return new Rect(0, 0, width, height);
            double px = (p.x / p.w * 0.5 + 0.5) * width, py = (p.y / p.w * 0.5 + 0.5) * height;
            left = Math.min(left, px);
            right = Math.max(right, px);
            bottom = Math.min(bottom, py);
            top = Math.max(top, py);
        }
        // Floor and ceil round outward so partly covered pixels are included, then the result is
        // clamped to the target.
        int l = (int) Math.max(0, Math.floor(left)), b = (int) Math.max(0, Math.floor(bottom));
        int r = (int) Math.min(width, Math.ceil(right)), t = (int) Math.min(height, Math.ceil(top));
        return r > l && t > b ? new Rect(l, b, r - l, t - b) : null;
    }

    /**
     * Corners span -1..1 with UVs 0..1 and white vertex colour, drawn immediately through the edge
     * shader.
     */
    private static void quad() {
        RenderSystem.setShader(() -> edgeShader);
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        builder.addVertex(-1, -1, 0).setUv(0, 0).setColor(0xFFFFFFFF);
        builder.addVertex(1, -1, 0).setUv(1, 0).setColor(0xFFFFFFFF);
        builder.addVertex(1, 1, 0).setUv(1, 1).setColor(0xFFFFFFFF);
        builder.addVertex(-1, 1, 0).setUv(0, 1).setColor(0xFFFFFFFF);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /**
     * Returns how many endpoints reached the edge pass. Shared GL state is changed inside the
     * try-with-resources block, so the TabletRenderState is closed even if drawing throws.
     */
    public static int render(RenderLevelStageEvent event, List<NetworkTabletOutlines.Outline> endpoints) {
        if (endpoints.isEmpty() || maskShader == null || edgeShader == null) return 0;
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        int width = main.width, height = main.height;
        if (width < 1 || height < 1) return 0;
        int rendered = 0;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        ++frame;
        try (TabletRenderState state = new TabletRenderState()) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            ensure(width, height);
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Contours are cleared once per call and accumulate every endpoint; the mask is
            // cleared per endpoint below.
            contours.clear(Minecraft.ON_OSX);
            maskShader.safeGetUniform("MaskProjection").set(event.getProjectionMatrix());
            // TexelSize is the size of one pixel in UV units, for example 1/1920 across a
            // 1920-pixel-wide target.
            edgeShader.safeGetUniform("TexelSize").set(1f / width, 1f / height);
            PoseStack pose = new PoseStack();
            pose.mulPose(event.getModelViewMatrix());
            Vec3 eye = event.getCamera().getPosition();
            // Models are placed in world coordinates; this camera-relative translation matches the
            // one project() uses, so the mask lands inside the projected rectangle.
            pose.translate(-eye.x, -eye.y, -eye.z);
            for (var endpoint : endpoints) {
                AABB bounds = envelope(endpoint);
                if (!event.getFrustum().isVisible(bounds)) continue;
                Rect region = project(bounds, event, width, height);
                if (region == null) continue;
                // The mask is cleared with a 10-pixel margin but the edge pass writes with a
                // 4-pixel margin. Every pixel the edge pass covers, plus 6 pixels beyond,
                // therefore holds this endpoint's mask and not an earlier one's.
                Rect clear = region.expand(10, width, height);
                Rect output = region.expand(4, width, height);

                // The scissor limits both the mask clear and the model draw to the clear
                // rectangle.
                RenderSystem.enableScissor(clear.left, clear.bottom, clear.width, clear.height);
                RenderSystem.depthMask(true);
                mask.clear(Minecraft.ON_OSX);
                mask.bindWrite(true);
                if (!NetworkTabletModels.render(endpoint, partial, pose, colored(endpoint.color()))) continue;
                // Flushes every mask type into the mask target before the observer or the edge
                // pass reads it.
                buffers.endBatch();
                if (maskObserver != null) maskObserver.accept(new MaskFrame(endpoint, mask,
                        clear.left, clear.bottom, clear.width, clear.height, frame, partial));
                // The edge pass for this endpoint blends with premultiplied ONE,
                // ONE_MINUS_SRC_ALPHA into contours, so later endpoints layer over earlier ones.
                // Depth is ignored.
                contours.bindWrite(true);
                RenderSystem.enableScissor(output.left, output.bottom, output.width, output.height);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
                RenderSystem.blendFuncSeparate(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA,
                        SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA);
                edgeShader.setSampler("MaskSampler", mask.getColorTextureId());
                edgeShader.safeGetUniform("CompositeOnly").set(0);
                quad();
                rendered++;
            }
            // The scissor is removed before the final pass so the composite covers the whole
            // screen.
            RenderSystem.disableScissor();
            state.bindCaller();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RenderSystem.blendFuncSeparate(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA,
                    SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA);
            // Composite mode samples the accumulated contours rather than a single mask.
            edgeShader.setSampler("MaskSampler", contours.getColorTextureId());
            edgeShader.safeGetUniform("CompositeOnly").set(1);
            quad();
        }
        return rendered;
    }

    private NetworkTabletSilhouettes() {
    }
}
