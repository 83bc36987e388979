/*
 * Draws translucent halos showing each nearby security camera's viewing cone, but only while an
 * Iris shader pack is active. On each frame at the after-translucent-blocks stage, render()
 * refreshes a distance-sorted camera list at most every five ticks. It then reuses or re-samples
 * each camera's Field of block-traced probe rays and emits volume slices and surface footprint
 * quads into one buffer. The buffer is flushed with Iris' default framebuffer bound through
 * Target, which then reinstates the caller's bindings. The camera list, field cache, Iris
 * reflection handles and frame counters are static, and they are reset on logout or on a level
 * change.
 */
package fr.calvotia.industrialfacilities.security.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Paints the angular sensitivity field of placed security cameras.
 */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class CameraHaloRenderer {
    /**
     * Packed 0xRRGGBB colours with no alpha byte; vertex() splits them into channels and supplies
     * alpha separately.
     */
    public static final int WHITE = 0xE8E2CD, ORANGE = 0xFFA02F, RED = 0xFF3828;
    /**
     * H and V are the horizontal and vertical probe cell counts across the cone. SLICES is the
     * number of volume slices, and MAX_CAMERAS caps the halos drawn per frame. Refinement measures
     * positions in eighths of a cell, using V in sample() and a literal 8.0 in sharedRay() and
     * refine(), so those two agree only while V is 8.
     */
    private static final int H = 12, V = 8, SLICES = 10, MAX_CAMERAS = 16;
    /**
     * MAX_SCANNED bounds how many block entities one discovery pass visits, and MAX_CANDIDATES
     * keeps the 256 nearest cameras.
     */
    private static final int MAX_SCANNED = 32768, MAX_CANDIDATES = MAX_CAMERAS * 16;
    /** Vertical half angle of 30 degrees. */
    private static final double VERTICAL_HALF_ANGLE_TANGENT = Math.tan(Math.toRadians(30.0));
    /**
     * The distance is 64 blocks; the squared form, 4096, is compared against distanceToSqr so no
     * square root is needed.
     */
    private static final double MAX_RENDER_DISTANCE = 64, MAX_RENDER_DISTANCE_SQ = MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
    /**
     * Assigned by the shader registration callback; render() does nothing while it is still null.
     */
    private static ShaderInstance haloShader;
    /**
     * Position-colour quads drawn without back-face culling, so halos are visible from inside the
     * cone. The write mask is colour-only, so halos are depth-tested against the world but never
     * write depth and never hide one another. The shader supplier reads haloShader lazily, which
     * lets this constant exist before registration.
     */
    private static final RenderType TYPE = RenderType.create("industrial_camera_halo",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> haloShader))
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL).setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));
    /**
     * Sampled fields keyed by camera instanceId; discover() drops entries for cameras that leave
     * the list.
     */
    private static final Map<UUID, Field> fields = new HashMap<>();
    /**
     * Immutable and sorted nearest-first, so the MAX_CAMERAS cut in render() keeps the closest
     * cameras.
     */
    private static List<SecurityCameraEntity> cameras = List.of();
    /**
     * The level the cached cameras and fields belong to; seeing a different level wipes the cache.
     */
    private static ClientLevel world;
    /**
     * Long.MIN_VALUE means no discovery has run yet, which forces the next discover() call to
     * scan.
     */
    private static long discoveryTick = Long.MIN_VALUE;
    /**
     * Reflective handles into Iris, resolved once by initializeIris(). packInUse and fallback are
     * null when Iris is absent or any lookup failed.
     */
    private static Method packInUse, fallback, pipelineManager, pipelineGetter, bindDefault;
    private static java.lang.reflect.Field shadowActive;
    /**
     * irisChecked makes the class lookups happen once per session. irisShaderReady records whether
     * the halo shader accepted Iris' never-skip setting.
     */
    private static boolean irisChecked, irisShaderReady;
    /**
     * Counters for the most recent frame; render() zeroes them before any early return.
     */
    private static int renderedCameras, volumeQuads, surfaceQuads;
    /** When set, receives a summary of each rendered halo. */
    public static Consumer<HaloFrame> observer;

    /**
     * A stage of 1 or less, or stages disabled, gives WHITE, stage 2 gives ORANGE and any higher
     * stage gives RED. For example, colorFor(5, true) is RED and colorFor(5, false) is WHITE.
     */
    public static int colorFor(int stage, boolean stagesEnabled) {
        if (!stagesEnabled || stage <= 1) return WHITE;
        return stage == 2 ? ORANGE : RED;
    }

    /**
     * These read the counts from the last render() call.
     */
    public static int renderedCameras() { return renderedCameras; }
    public static int volumeQuads() { return volumeQuads; }
    public static int surfaceQuads() { return surfaceQuads; }

    /**
     * Per-camera summary passed to observer. stage is reported as 1 when stages are disabled, and
     * the quad counts cover only this camera's share of the frame.
     */
    public record HaloFrame(BlockPos position, UUID instance, int stage, int color, Vec3 lens,
                            Vec3 direction, int range, int volumeQuads, int surfaceQuads, long sampleTick) {}

    private CameraHaloRenderer() {}

    /**
     * Loads the camera_halo shader program; an IOException from missing shader resources
     * propagates to the event bus.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("industrial_facilities", "camera_halo"),
                DefaultVertexFormat.POSITION_COLOR), shader -> {
            // Both fields are set only once the shader is actually created, so shaderActive()
            // stays false until then.
            haloShader = shader;
            irisShaderReady = allowHaloShader(shader);
        });
    }

    /** Asks Iris never to skip the halo shader; false when that contract is missing. */
    private static boolean allowHaloShader(ShaderInstance shader) {
        // Classes are looked up without initialising them (the false flag). Any reflective failure
        // returns false, which keeps irisShaderReady false and so disables the halo entirely.
        try {
            ClassLoader loader = CameraHaloRenderer.class.getClassLoader();
            Class<?> contract = Class.forName("net.irisshaders.iris.mixinterface.ShaderInstanceInterface", false, loader);
            if (!contract.isInstance(shader)) return false;
            Object neverSkip = Class.forName("net.irisshaders.iris.compat.SkipList", false, loader)
                    .getField("NONE_FORCE").get(null);
            // setShouldSkip is resolved by its MethodHandle parameter type, and it receives the
            // SkipList.NONE_FORCE constant.
            contract.getMethod("setShouldSkip", MethodHandle.class).invoke(shader, neverSkip);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    /**
     * Resets everything that render() and discover() cache, and returns the counters to zero.
     */
    private static void clear() {
        world = null;
        cameras = List.of(); fields.clear(); discoveryTick = Long.MIN_VALUE;
        surfaceQuads = volumeQuads = renderedCameras = 0;
    }

    /** Rediscovers nearby cameras at most once every five game ticks. */
    private static void discover(ClientLevel level, Vec3 eye, long now) {
        // Cached cameras and fields from another level are discarded before the new level is
        // scanned.
        if (world != level) { clear(); world = level; }
        // Throttle: the scan is skipped only while the last scan is 0 to 4 ticks old. If the last
        // scan was at tick 100, calls at ticks 100 to 104 return early and tick 105 rescans. A
        // game time earlier than discoveryTick also rescans.
        if (discoveryTick != Long.MIN_VALUE && now >= discoveryTick && now - discoveryTick < 5) return;
        discoveryTick = now;
        Comparator<SecurityCameraEntity> distance =
                Comparator.comparingDouble(camera -> camera.getBlockPos().getCenter().distanceToSqr(eye));
        // A max-heap on distance: peek() is the farthest kept candidate, so a closer camera evicts
        // it once the heap holds MAX_CANDIDATES.
        PriorityQueue<SecurityCameraEntity> nearest = new PriorityQueue<>(MAX_CANDIDATES, distance.reversed());
        int scanned = 0;
        // Floored block coordinates shifted right by 4 give chunk coordinates, and the arithmetic
        // shift floors negatives too. With eye.x = 10, minX = -54 >> 4 = -4 and maxX = 74 >> 4 =
        // 4, which is nine chunk columns.
        int minX = (int) Math.floor(eye.x - MAX_RENDER_DISTANCE) >> 4;
        int maxX = (int) Math.floor(eye.x + MAX_RENDER_DISTANCE) >> 4;
        int minZ = (int) Math.floor(eye.z - MAX_RENDER_DISTANCE) >> 4;
        int maxZ = (int) Math.floor(eye.z + MAX_RENDER_DISTANCE) >> 4;
        scan:
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                // The false argument asks for an already-present chunk only; chunks not held at
                // FULL status come back null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    // Every block entity counts toward the budget, cameras or not, and exceeding
                    // it ends the whole scan with the candidates gathered so far.
                    if (++scanned > MAX_SCANNED) break scan;
                    if (!(blockEntity instanceof SecurityCameraEntity camera) || camera.isRemoved()) continue;
                    if (camera.getBlockPos().getCenter().distanceToSqr(eye) > MAX_RENDER_DISTANCE_SQ) continue;
                    if (nearest.size() < MAX_CANDIDATES) nearest.add(camera);
                    else if (distance.compare(camera, nearest.peek()) < 0) { nearest.poll(); nearest.add(camera); }
                }
            }
        // PriorityQueue iteration order is heap order, not sorted order, so the list is sorted
        // explicitly.
        List<SecurityCameraEntity> found = new ArrayList<>(nearest);
        found.sort(distance);
        cameras = List.copyOf(found);
        Set<UUID> live = new HashSet<>();
        for (SecurityCameraEntity camera : cameras) live.add(camera.instanceId);
        // Prunes fields for cameras no longer within range or among the nearest, which bounds the
        // cache at MAX_CANDIDATES entries.
        fields.keySet().retainAll(live);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only one stage per frame draws, and Iris' shadow pass is skipped so halos don't render
        // into shadow maps.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || shadowPass()) return;
        surfaceQuads = volumeQuads = renderedCameras = 0;
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level, player, shader or active Iris pack, any cached state is dropped so it
        // cannot outlive the session.
        if (minecraft.level == null || minecraft.player == null || haloShader == null || !shaderActive()) {
            if (world != null) clear();
            return;
        }
        // A null target means Iris has no compatible pipeline; the frame is skipped before
        // discovery runs.
        Target target = Target.prepare();
        if (target == null) return;
        Vec3 eye = event.getCamera().getPosition();
        long now = minecraft.level.getGameTime();
        discover(minecraft.level, eye, now);
        // The partial tick lets camera.direction and camera.lens be interpolated when a field is
        // re-sampled.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Field geometry is in world coordinates, and this translation makes it camera-relative as
        // the pose stack expects.
        pose.translate(-eye.x, -eye.y, -eye.z);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer out = null;
        try {
            for (SecurityCameraEntity camera : cameras) {
                if (renderedCameras >= MAX_CAMERAS) break;
                // Skips removed cameras, cameras from another level, halos switched off, unloaded
                // positions, and entries whose block position now holds a different block entity.
                // It also skips cameras beyond 64 blocks and cameras whose fieldBounds() lies
                // outside the frustum.
                if (camera.isRemoved() || camera.getLevel() != minecraft.level || !camera.haloEnabled
                        || !minecraft.level.hasChunkAt(camera.getBlockPos())
                        || minecraft.level.getBlockEntity(camera.getBlockPos()) != camera
                        || camera.getBlockPos().getCenter().distanceToSqr(eye) > MAX_RENDER_DISTANCE_SQ
                        || !event.getFrustum().isVisible(camera.fieldBounds())) continue;
                // Resample when the camera changed or the cached field is two ticks old.
                Field field = fields.get(camera.instanceId);
                // A field sampled at tick 100 is reused at tick 101 and re-sampled at tick 102. A
                // time earlier than field.tick, a replaced camera object, or a changed config hash
                // also forces re-sampling.
                if (field == null || field.camera != camera || field.config != config(camera)
                        || now < field.tick || now - field.tick >= 2) {
                    field = sample(minecraft.level, camera, partial, now);
                    fields.put(camera.instanceId, field);
                }
                // The buffer is requested lazily, so flush() runs only when at least one camera
                // reached drawing.
                if (out == null) out = buffers.getBuffer(TYPE);
                int color = colorFor(camera.stage, camera.stagesEnabled);
                // Snapshot of the counters so each HaloFrame reports only this camera's quads.
                int beforeVolume = volumeQuads, beforeSurface = surfaceQuads;
                volume(field, eye, pose, out, color);
                surface(field, pose, out, color);
                renderedCameras++;
                if (observer != null) observer.accept(new HaloFrame(camera.getBlockPos(), camera.instanceId,
                        camera.stagesEnabled ? camera.stage : 1, color, field.lens,
                        field.forward, field.range, volumeQuads - beforeVolume, surfaceQuads - beforeSurface,
                        field.tick));
            }
        } finally {
            // The pose is popped even if drawing throws, and flushing is limited to frames that
            // actually obtained the buffer.
            pose.popPose();
            if (out != null) flush(buffers, target);
        }
    }

    private static void flush(MultiBufferSource.BufferSource buffers, Target target) {
        // endBatch draws the queued halo quads while the Iris target is bound; restore runs in
        // finally so a failed draw cannot leave Iris' framebuffer bound.
        try { target.begin(); buffers.endBatch(TYPE); } finally { target.restore(); }
    }

    /** Draws into Iris' default framebuffer and restores the caller's bindings afterwards. */
    private record Target(int callerDraw, int callerRead, int irisDraw, int[] drawBuffers) {
        /**
         * Records the caller's draw and read framebuffers, asks the Iris pipeline to bind its
         * default framebuffer, and reads the resulting id and draw-buffer list. The caller's
         * bindings are restored in finally, so prepare itself leaves those bindings as it found
         * them. It returns null when there is no pipeline or the pipeline is not an
         * IrisRenderingPipeline.
         */
        static Target prepare() {
            int callerDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int callerRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            try {
                // Reached only when shaderActive() is true, which requires initializeIris() to
                // have resolved every handle, so these handles are non-null here.
                Object manager = pipelineManager.invoke(null);
                Object pipeline = ((Optional<?>) pipelineGetter.invoke(manager)).orElse(null);
                if (pipeline == null || !bindDefault.getDeclaringClass().isInstance(pipeline)) return null;
                bindDefault.invoke(pipeline);
                int irisDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
                // Remember every draw buffer so restore() can reinstate them.
                int count = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
                // Draw-buffer selection belongs to the bound framebuffer, so Iris' full list is
                // captured while its framebuffer is bound.
                int[] drawBuffers = new int[count];
                for (int i = 0; i < count; i++) drawBuffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
                return new Target(callerDraw, callerRead, irisDraw, drawBuffers);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Unknown Iris internals disable the effect instead of crashing rendering.
                return null;
            } finally {
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, callerDraw);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, callerRead);
            }
        }

        /**
         * Limits drawing to the first recorded draw buffer, so the halo writes a single colour
         * attachment of Iris' framebuffer.
         */
        void begin() { GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, irisDraw); GL20.glDrawBuffers(new int[] { drawBuffers[0] }); }
        /**
         * Rebinds Iris' framebuffer to put back its full draw-buffer list, then rebinds the
         * caller's draw and read framebuffers.
         */
        void restore() { GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, irisDraw); GL20.glDrawBuffers(drawBuffers); GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, callerDraw); GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, callerRead); }
    }

    /**
     * Runs the lookups once. A failure nulls packInUse and fallback, which makes shaderActive()
     * false and shadowPass() return false even if some handles were already resolved.
     */
    private static void initializeIris() {
        if (!irisChecked) {
            irisChecked = true;
            try {
                Class<?> iris = Class.forName("net.irisshaders.iris.Iris", false, CameraHaloRenderer.class.getClassLoader());
                packInUse = iris.getMethod("isPackInUseQuick"); fallback = iris.getMethod("isFallback");
                pipelineManager = iris.getMethod("getPipelineManager");
                pipelineGetter = pipelineManager.getReturnType().getMethod("getPipeline");
                bindDefault = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline", false, CameraHaloRenderer.class.getClassLoader()).getMethod("bindDefault");
                // Used to skip rendering during the shadow pass.
                shadowActive = Class.forName("net.irisshaders.iris.shadows.ShadowRenderer", false, CameraHaloRenderer.class.getClassLoader()).getField("ACTIVE");
            } catch (ReflectiveOperationException | LinkageError ignored) { packInUse = null; fallback = null; }
        }
    }

    private static boolean shadowPass() {
        initializeIris();
        // With no Iris, or no shadow flag, there is never a shadow pass to skip.
        if (packInUse == null || shadowActive == null) return false;
        // If the flag cannot be read, the frame is treated as a shadow pass and skipped.
        try { return shadowActive.getBoolean(null); } catch (ReflectiveOperationException | LinkageError ignored) { return true; }
    }

    public static boolean shaderActive() {
        initializeIris();
        if (packInUse == null || fallback == null) return false;
        try {
            // All three must hold: the shader accepted never-skip, a pack is in use, and Iris
            // reports that it is not in fallback mode.
            return irisShaderReady && Boolean.TRUE.equals(packInUse.invoke(null)) && !Boolean.TRUE.equals(fallback.invoke(null));
        } catch (ReflectiveOperationException | LinkageError ignored) { return false; }
    }

    /**
     * True when every ray hit a surface facing the same way as the centre and lies within 0.02 of
     * the centre's plane along that normal. Each ray must also be no more than 5 blocks from the
     * centre (25 squared). A null ray, a miss or a centre miss returns false.
     */
    private static boolean coplanar(Ray center, Ray... rays) {
        if (center == null || !center.surface) return false;
        Vec3 normal = Vec3.atLowerCornerOf(center.normal.getNormal());
        for (Ray ray : rays) {
            if (ray == null || !ray.surface || ray.normal != center.normal
                    || Math.abs(ray.point.subtract(center.point).dot(normal)) > 0.02
                    || ray.point.distanceToSqr(center.point) > 25) return false;
        }
        return true;
    }

    /**
     * BlockGetter over the client level that reports positions in unloaded chunks or outside build
     * height as bedrock with no fluid. It sets the unknown flag whenever such a position is
     * touched, including by collision-shape lookups of neighbours.
     */
    private static final class LoadedGetter implements BlockGetter {
        private final ClientLevel level; private boolean unknown;
        LoadedGetter(ClientLevel level) { this.level = level; }
        /**
         * unknown is only ever set here; cast() clears it before each block so it reflects that
         * block's lookups alone.
         */
        private boolean loaded(BlockPos pos) { if (level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos)) return true; unknown = true; return false; }
        public BlockEntity getBlockEntity(BlockPos pos) { return loaded(pos) ? level.getBlockEntity(pos) : null; }
        public BlockState getBlockState(BlockPos pos) { return loaded(pos) ? level.getBlockState(pos) : Blocks.BEDROCK.defaultBlockState(); }
        public FluidState getFluidState(BlockPos pos) { return loaded(pos) ? level.getFluidState(pos) : Fluids.EMPTY.defaultFluidState(); }
        public int getHeight() { return level.getHeight(); }
        public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    }

    /**
     * Builds the cone basis from the camera's forward vector and world up, so right is horizontal
     * and up is perpendicular to both. The method probes a 13 x 9 corner grid and a 12 x 8 grid of
     * cell centres, then refines each cell into surface patches. Range is clamped to 1 to 16
     * blocks.
     */
    private static Field sample(ClientLevel level, SecurityCameraEntity camera, float partial, long now) {
        int range = Math.clamp(camera.range, 1, 16);
        Vec3 forward = camera.direction(partial);
        Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize(), up = right.cross(forward).normalize();
        Vec3 lens = camera.lens(partial);
        Ray[][] rays = new Ray[H + 1][V + 1], centers = new Ray[H][V];
        LoadedGetter getter = new LoadedGetter(level);
        // Corner (i, j) maps to u(i) and v(j) in -1..1, so the outer corners lie on the cone's
        // edges.
        for (int i = 0; i <= H; i++) for (int j = 0; j <= V; j++) rays[i][j] = cast(getter, camera.getBlockPos(), lens, forward, right, up, range, u(i), v(j));
        for (int i = 0; i < H; i++) for (int j = 0; j < V; j++) centers[i][j] = cast(getter, camera.getBlockPos(), lens, forward, right, up, range, u(i + .5), v(j + .5));
        // These corners and centres are already real probes; reuse them before allowing extra ones.
        Map<Integer, Ray> shared = new HashMap<>();
        // Keys pack the horizontal position into the high 16 bits and the vertical into the low
        // bits, in eighths of a cell. Corner (2, 3) is stored at (16 << 16) | 24, and the centre
        // of cell (2, 3) at (20 << 16) | 28.
        for (int i = 0; i <= H; i++) for (int j = 0; j <= V; j++) shared.put((i * V) << 16 | j * V, rays[i][j]);
        for (int i = 0; i < H; i++) for (int j = 0; j < V; j++) shared.put((i * V + V / 2) << 16 | (j * V + V / 2), centers[i][j]);
        List<Patch> patches = new ArrayList<>();
        // Each cell starts refinement as one square 8 eighths wide at depth 0.
        for (int i = 0; i < H; i++) for (int j = 0; j < V; j++) refine(getter, camera.getBlockPos(), lens, forward, right, up, range, shared, patches, i * V, j * V, V, 0);
        return new Field(camera, lens, forward, right, up, range, now, config(camera), rays, centers, List.copyOf(patches));
    }

    /** Reuse a cached probe, but stop after the fixed per-camera budget. */
    private static Ray sharedRay(LoadedGetter getter, BlockPos pos, Vec3 lens, Vec3 forward, Vec3 right, Vec3 up, int range, Map<Integer, Ray> shared, int i, int j) {
        // The map is pre-filled with 117 corners and 96 centres, 213 in all, so the 725 cap allows
        // 512 extra probes per camera. Once it is reached, uncached positions return null.
        Ray cached = shared.get((i << 16) | j);
        if (cached != null) return cached;
        if (shared.size() >= 725) return null;
        // Eighths are converted back to cell units before mapping to u and v.
        Ray ray = cast(getter, pos, lens, forward, right, up, range, u(i / 8.0), v(j / 8.0));
        shared.put((i << 16) | j, ray); return ray;
    }

    /** Only collapse planar, same-facing hits; otherwise subdivide or keep coplanar triangles. */
    private static void refine(LoadedGetter getter, BlockPos pos, Vec3 lens, Vec3 forward, Vec3 right, Vec3 up, int range,
                               Map<Integer, Ray> shared, List<Patch> patches, int i, int j, int size, int depth) {
        // Corners go around the square in order, so the same array order serves directly as a
        // quad's vertex order.
        int[] xs = { i, i + size, i + size, i }, ys = { j, j, j + size, j + size };
        Ray[] rays = new Ray[4]; boolean surface = false;
        for (int k = 0; k < 4; k++) {
            rays[k] = sharedRay(getter, pos, lens, forward, right, up, range, shared, xs[k], ys[k]);
            // A null probe means the budget ran out, and that square yields no patch.
            if (rays[k] == null) return; surface |= rays[k].surface;
        }
        Ray center = sharedRay(getter, pos, lens, forward, right, up, range, shared, i + size / 2, j + size / 2);
        if (center == null) return; surface |= center.surface;
        // When no corner and no centre hit a surface, there is no footprint to draw.
        if (!surface) return;
        double[] us = { u(xs[0] / 8.0), u(xs[1] / 8.0), u(xs[2] / 8.0), u(xs[3] / 8.0) };
        double[] vs = { v(ys[0] / 8.0), v(ys[1] / 8.0), v(ys[2] / 8.0), v(ys[3] / 8.0) };
        // A fully coplanar square becomes a single four-vertex patch.
        if (coplanar(center, rays)) { patches.add(new Patch(rays, us, vs)); return; }
        // Non-planar squares split into quarters, from size 8 to 4 to 2. At depth 2 each square
        // falls back to four centre-and-edge triangles, and only the coplanar ones are kept.
        if (depth < 2) for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++)
                refine(getter, pos, lens, forward, right, up, range, shared, patches, i + x * size / 2, j + y * size / 2, size / 2, depth + 1);
        else for (int k = 0; k < 4; k++) {
            int o = (k + 1) % 4;
            if (coplanar(center, rays[k], rays[o]))
                patches.add(new Patch(new Ray[] { center, rays[k], rays[o] },
                        new double[] { u((i + size * .5) / 8.0), us[k], us[o] },
                        new double[] { v((j + size * .5) / 8.0), vs[k], vs[o] }));
        }
    }

    /**
     * Hashes the camera settings that shape the field; any change makes render() re-sample instead
     * of reusing the cache.
     */
    private static int config(SecurityCameraEntity camera) {
        return Objects.hash(camera.range, camera.yaw, camera.pitch, camera.sweepEnabled, camera.sweepAngle,
                camera.sweepPeriodTicks, camera.sweepEpoch, camera.getBlockState(), camera.trackingRevision);
    }

    /**
     * Walks blocks from the lens to the cone point at full range, ignoring the camera's own block.
     * A miss on a block returns null so traversal continues, and the fallback supplies an end ray
     * with depth = range and no surface. A hit's depth is its projection onto forward, the same
     * measure point() and the volume slices use.
     */
    private static Ray cast(LoadedGetter getter, BlockPos pos, Vec3 lens, Vec3 forward, Vec3 right, Vec3 up, int range, double u, double v) {
        Vec3 end = point(lens, forward, right, up, range, u, v);
        return BlockGetter.traverseBlocks(lens, end, Boolean.TRUE, (ray, block) -> {
            if (block.equals(pos)) return null;
            getter.unknown = false;
            // Unloaded blocks, and blocks whose shape lookup reached unloaded space, stop the ray
            // as if solid but yield no surface.
            if (!getter.loaded(block)) return unknownRay(lens, end, forward, block);
            VoxelShape shape = getter.getBlockState(block).getCollisionShape(getter, block, CollisionContext.empty());
            if (getter.unknown) return unknownRay(lens, end, forward, block);
            BlockHitResult hit = shape.clip(lens, end, block);
            return hit == null ? null : new Ray(hit.getLocation(), hit.getDirection(), Math.max(0, hit.getLocation().subtract(lens).dot(forward)), true);
        }, ray -> new Ray(end, null, range, false));
    }

    private static Ray unknownRay(Vec3 lens, Vec3 end, Vec3 forward, BlockPos block) {
        // The unknown block is treated as a full cube; if the segment misses it, the block centre
        // is used.
        BlockHitResult hit = Shapes.block().clip(lens, end, block);
        Vec3 point = hit == null ? Vec3.atCenterOf(block) : hit.getLocation();
        return new Ray(point, null, Math.max(0, point.subtract(lens).dot(forward)), false);
    }

    /**
     * Maps a grid coordinate from 0..H onto -1..1: u(0) = -1, u(6) = 0, u(12) = 1. v() does the
     * same over 0..V.
     */
    private static double u(double sample) { return sample * 2.0 / H - 1.0; }
    private static double v(double sample) { return sample * 2.0 / V - 1.0; }
    /**
     * At depth d the point lies d right per unit u and d*tan30 up per unit v. The cone is
     * therefore 45 degrees either side horizontally and 30 degrees vertically; depth 4 with u = 1
     * lands 4 blocks right.
     */
    private static Vec3 point(Vec3 lens, Vec3 forward, Vec3 right, Vec3 up, double depth, double u, double v) {
        return lens.add(forward.scale(depth)).add(right.scale(depth * u))
                .add(up.scale(depth * v * VERTICAL_HALF_ANGLE_TANGENT));
    }
    private static Vec3 point(Field field, double depth, double u, double v) {
        return point(field.lens, field.forward, field.right, field.up, depth, u, v);
    }

    /**
     * normal is null for misses and unknown blocks; surface is true only for real collision hits.
     */
    private record Ray(Vec3 point, Direction normal, double depth, boolean surface) {}
    /**
     * Three or four probe rays, each with its u and v, which surface() uses for edge fading.
     */
    private record Patch(Ray[] rays, double[] us, double[] vs) {}
    private record VolumeVertex(Vec3 point, double depth, int alpha) {}
    /**
     * A sampled cone cached per camera; tick and config let render() decide whether it is still
     * current.
     */
    private record Field(SecurityCameraEntity camera, Vec3 lens, Vec3 forward, Vec3 right, Vec3 up, int range,
            long tick, int config, Ray[][] rays, Ray[][] centers, List<Patch> patches) {}

    /** Nearest obstacle depth among a cell's four corner probes and its centre probe. */
    private static double limit(Field field, double u, double v) {
        // Inverts u() to a cell index and clamps it, so u = 1 gives 12 and then clamps to cell 11.
        int i = Math.clamp((int) Math.floor((u + 1.0) * H * 0.5), 0, H - 1);
        int j = Math.clamp((int) Math.floor((v + 1.0) * V * 0.5), 0, V - 1);
        return Math.min(field.centers[i][j].depth, Math.min(
                Math.min(field.rays[i][j].depth, field.rays[i + 1][j].depth),
                Math.min(field.rays[i][j + 1].depth, field.rays[i + 1][j + 1].depth)));
    }

    /**
     * Equals 1 on the axis and 0 at the cone edges: u = 0.5 with v = 0 gives 0.75 squared, 0.5625.
     */
    private static double softness(double u, double v) {
        double radial = Math.max(0, 1 - u * u), vertical = Math.max(0, 1 - v * v);
        return radial * radial * vertical * vertical;
    }

    /**
     * Zero before 0.12 blocks, past the range, or within 0.025 of the given limit. Opacity ramps
     * up over the first 0.7 blocks and over the last 2 blocks before the obstacle, and it falls to
     * 35% at full range. Depth 2, range 8, limit 8 and u = v = 0 give round(10 * 0.8375) = 8.
     */
    private static int alpha(Field field, double depth, double u, double v, double limit) {
        if (depth < .12 || depth > field.range) return 0;
        double obstacle = limit - depth;
        if (obstacle < .025) return 0;
        double radial = softness(u, v), edge = Math.min(1, depth / .7) * Math.min(1, obstacle / 2);
        return (int) Math.round(10 * radial * (edge * (1 - .65 * depth / field.range)));
    }

    private static void vertex(PoseStack pose, VertexConsumer out, Vec3 point, int rgb, int alpha) {
        // Alpha is clamped to a byte; callers in this renderer produce at most 10 for volumes and
        // 112 for surfaces.
        out.addVertex(pose.last(), (float) point.x, (float) point.y, (float) point.z)
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, Math.clamp(alpha, 0, 255));
    }

    /** Emit only the wall-bounded side of a volume cell; zero-alpha vertices cannot contribute RGB. */
    private static void cell(Field field, PoseStack pose, VertexConsumer out, int rgb,
                             double[] depths, double[] us, double[] vs) {
        // The quad's mean u and v select the probe cell whose obstacle depth bounds it.
        double centerU = 0, centerV = 0;
        for (int k = 0; k < 4; k++) { centerU += us[k] * .25; centerV += vs[k] * .25; }
        // cap is passed to alpha() as its limit, so vertices within 0.05 of the obstacle end up
        // transparent.
        double cap = limit(field, centerU, centerV) - .025;
        boolean any = false, all = true;
        for (int k = 0; k < 4; k++) { boolean inside = depths[k] <= cap; any |= inside; all &= inside; }
        if (!any) return;
        // Depth slices use one depth for all four corners, so they are always entirely in or out;
        // only side slices reach the clipping path below.
        if (all) {
            int[] alphas = new int[4]; int sum = 0;
            for (int k = 0; k < 4; k++) {
                alphas[k] = alpha(field, depths[k], us[k], vs[k], cap); sum += alphas[k];
            }
            if (sum == 0) return;
            for (int k = 0; k < 4; k++)
                vertex(pose, out, point(field, depths[k], us[k], vs[k]), rgb, alphas[k]);
            volumeQuads++;
            return;
        }
        List<VolumeVertex> polygon = new ArrayList<>(4);
        for (int k = 0; k < 4; k++) {
            polygon.add(new VolumeVertex(point(field, depths[k], us[k], vs[k]), depths[k],
                    alpha(field, depths[k], us[k], vs[k], cap)));
        }
        // Clips the quad against depth <= cap, adding a zero-alpha vertex at each crossing. A quad
        // can become a triangle, a quad or a pentagon.
        List<VolumeVertex> clipped = new ArrayList<>(5);
        VolumeVertex previous = polygon.getLast();
        for (VolumeVertex next : polygon) {
            boolean were = previous.depth <= cap, inside = next.depth <= cap;
            if (were != inside) {
                // Previous depth 2, next depth 4 and cap 3 give t = 0.5, the midpoint.
                double t = (cap - previous.depth) / (next.depth - previous.depth);
                clipped.add(new VolumeVertex(previous.point.lerp(next.point, t), cap, 0));
            }
            if (inside) clipped.add(next);
            previous = next;
        }
        int total = 0;
        for (VolumeVertex vertex : clipped) total += vertex.alpha;
        // Fewer than three vertices enclose no area, and an all-zero alpha adds no colour under
        // this transparency.
        if (clipped.size() < 3 || total == 0) return;
        if (clipped.size() == 4) {
            for (VolumeVertex vertex : clipped) vertex(pose, out, vertex.point, rgb, vertex.alpha);
            volumeQuads++; return;
        }
        // The render mode is QUADS, so each fan triangle is sent as a quad repeating its last
        // vertex; a pentagon yields three such quads.
        for (int k = 1; k + 1 < clipped.size(); k++) {
            VolumeVertex[] triangle = { clipped.getFirst(), clipped.get(k), clipped.get(k + 1), clipped.get(k + 1) };
            for (VolumeVertex vertex : triangle) vertex(pose, out, vertex.point, rgb, vertex.alpha);
            volumeQuads++;
        }
    }

    /** Slice the lens-centred angular volume along the field axis most aligned with the view direction. */
    private static void volume(Field field, Vec3 eye, PoseStack pose, VertexConsumer out, int rgb) {
        // Slices run perpendicular to whichever cone axis points most toward the viewer, so the
        // stacked layers face the camera.
        Vec3 toEye = eye.subtract(field.lens).normalize();
        double z = Math.abs(toEye.dot(field.forward)), x = Math.abs(toEye.dot(field.right)), y = Math.abs(toEye.dot(field.up));
        if (z >= x && z >= y) {
            for (int k = 0; k < SLICES; k++) {
                // Slices sit at band midpoints between 0.15 and range; with range 8 the first is
                // at 0.15 + 7.85 * 0.05 = 0.5425.
                double depth = .15 + (field.range - .15) * (k + .5) / SLICES;
                for (int i = 0; i < H; i++) for (int j = 0; j < V; j++) cell(field, pose, out, rgb,
                        new double[] { depth, depth, depth, depth }, new double[] { u(i), u(i + 1), u(i + 1), u(i) },
                        new double[] { v(j), v(j), v(j + 1), v(j + 1) });
            }
        } else if (x >= y) {
            for (int k = 0; k < SLICES; k++) {
                // Constant-u slices at band centres from -0.9 to 0.9, each spanning depth by v.
                double u = -1.0 + 2.0 * (k + .5) / SLICES;
                for (int i = 0; i < SLICES; i++) {
                    // Ten depth bands from 0.15 to range; each band's cells are clipped by the
                    // obstacle cap in cell().
                    double d0 = .15 + (field.range - .15) * i / SLICES, d1 = .15 + (field.range - .15) * (i + 1) / SLICES;
                    for (int j = 0; j < V; j++) cell(field, pose, out, rgb,
                            new double[] { d0, d1, d1, d0 }, new double[] { u, u, u, u },
                            new double[] { v(j), v(j), v(j + 1), v(j + 1) });
                }
            }
        } else {
            for (int k = 0; k < V; k++) {
                // Constant-v slices at band centres from -0.875 to 0.875, each spanning depth by
                // u.
                double v = -1.0 + 2.0 * (k + .5) / V;
                for (int i = 0; i < SLICES; i++) {
                    double d0 = .15 + (field.range - .15) * i / SLICES, d1 = .15 + (field.range - .15) * (i + 1) / SLICES;
                    for (int j = 0; j < H; j++) cell(field, pose, out, rgb,
                            new double[] { d0, d1, d1, d0 }, new double[] { u(j), u(j), u(j + 1), u(j + 1) },
                            new double[] { v, v, v, v });
                }
            }
        }
    }

    /** Draws the field's footprint on hit surfaces, faded toward the edges and the far range. */
    private static void surface(Field field, PoseStack pose, VertexConsumer out, int rgb) {
        // Each patch vertex gets up to 112 alpha, scaled by softness and by depth. It fades to
        // zero over the last 2 blocks before range, so rays stopped at range draw nothing.
        for (Patch patch : field.patches) {
            Ray[] rays = patch.rays;
            // Patches are built only from coplanar surface hits, so rays[0] always has a normal.
            Vec3 normal = Vec3.atLowerCornerOf(rays[0].normal.getNormal());
            int[] alphas = new int[rays.length];
            int sum = 0;
            for (int k = 0; k < rays.length; k++) {
                double edge = Math.clamp((field.range - rays[k].depth) / 2.0, 0, 1);
                alphas[k] = (int) Math.round(112 * softness(patch.us[k], patch.vs[k])
                        * (1 - .7 * rays[k].depth / field.range) * edge);
                sum += alphas[k];
            }
            if (sum == 0) continue;
            for (int k = 0; k < 4; k++) {
                // Triangle patches map k = 3 back to index 2, forming the degenerate quad that
                // QUADS mode needs.
                int source = Math.min(k, rays.length - 1);
                // The 0.006 offset along the face normal lifts the footprint off the block face so
                // it does not z-fight with it.
                vertex(pose, out, rays[source].point.add(normal.scale(.006)), rgb, alphas[source]);
            }
            surfaceQuads++;
        }
    }

}
