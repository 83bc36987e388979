/*
 * Draws the moving head of security camera block entities from a separately registered baked
 * model. models() registers the head model, and renderers() binds this renderer to the camera
 * block entity type. Each frame the head is turned about the block centre by the facing angle
 * minus the interpolated yaw, then pitched. Its quads are emitted with the block-atlas cutout,
 * no-cull render type, with the screen sprite drawn at full brightness.
 */
package fr.calvotia.industrialfacilities.security.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.calvotia.industrialfacilities.security.SecurityCameraBlock;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.security.SecurityContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/** Renders the turning head of a security camera. */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class SecurityCameraRenderer implements BlockEntityRenderer<SecurityCameraEntity> {
    /**
     * Standalone model location, which models() registers so the model manager loads it.
     */
    private static final ModelResourceLocation HEAD = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("industrial_facilities", "block/security_camera_head"));

    public SecurityCameraRenderer(BlockEntityRendererProvider.Context context) {}

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        event.register(HEAD);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(SecurityContent.CAMERA_TYPE, SecurityCameraRenderer::new);
    }

    @Override
    public AABB getRenderBoundingBox(SecurityCameraEntity camera) {
        return new AABB(camera.getBlockPos()).inflate(0.5D);
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks within which the head is drawn.
        return 64;
    }

    @Override
    public void render(SecurityCameraEntity camera, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no state to read, so nothing is drawn.
        if (camera.getLevel() == null) return;
        Direction facing = camera.getBlockState().getValue(SecurityCameraBlock.FACING);
        // SOUTH, UP and DOWN all fall to the default of 0.
        float base = switch (facing) {
            case EAST -> 90F;
            case NORTH -> 180F;
            case WEST -> 270F;
            default -> 0F;
        };
        float yaw = camera.effectiveYaw(partialTick);
        float pitch = camera.effectivePitch(partialTick);
        // A non-finite pitch is replaced with 0; yaw is used as returned.
        if (!Float.isFinite(pitch)) pitch = 0F;
        pose.pushPose();
        // Moving to the block centre makes both rotations pivot there. Yaw is applied before
        // pitch, so pitch tilts within the turned frame. Example: facing EAST with yaw 30 gives 60
        // degrees about Y.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(base - yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.translate(-0.5, -0.5, -0.5);
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(HEAD);
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        // Seeded with 42 and reset before each side, so every getQuads call sees the same random
        // sequence.
        RandomSource random = RandomSource.create(42L);
        // The loop runs once past the last direction (7 iterations), and that final pass asks for
        // the unculled quads with a null side.
        for (int side = 0; side <= Direction.values().length; side++) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, side == Direction.values().length
                    ? null : Direction.values()[side], random)) {
                // The terminal screen sprite uses full block and sky light, so it glows
                // regardless of the surrounding light.
                int packed = quad.getSprite().contents().name().getPath().equals("block/camera_terminal_screen_32")
                        ? LightTexture.FULL_BRIGHT : light;
                // White tint with no damage overlay, so the quads keep their texture colours.
                out.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, packed, OverlayTexture.NO_OVERLAY);
            }
        }
        pose.popPose();
    }
}
