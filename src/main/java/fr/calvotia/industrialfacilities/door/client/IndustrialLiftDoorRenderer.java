/*
 * Renders the lift door block entity as a 3/16-thick slab that rises and is clipped at the top of
 * its two-block span. render turns interpolated progress into a travel of 0 to 2 blocks and
 * rotates the pose to the door's facing. It then draws each one-block leaf with four side faces,
 * followed by the bottom edge and, when closed, the top edge. Each face's texture depends on
 * variant, hinge side and leaf, and its light comes from the block it currently occupies.
 */
package fr.calvotia.industrialfacilities.door.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.calvotia.industrialfacilities.block.IndustrialMetalDoorBlastBlock;
import fr.calvotia.industrialfacilities.door.IndustrialLiftDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialMetalDoorContent;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class IndustrialLiftDoorRenderer implements BlockEntityRenderer<IndustrialLiftDoorEntity> {
    private static final float THICKNESS = 3f / 16f;

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(IndustrialMetalDoorContent.LIFT_TYPE, context -> new IndustrialLiftDoorRenderer());
    }

    @Override
    public AABB getRenderBoundingBox(IndustrialLiftDoorEntity blockEntity) {
        // The slab stacks two blocks vertically; stay culled only when both are off-screen.
        return new AABB(blockEntity.getBlockPos()).expandTowards(0D, 1D, 0D);
    }

    @Override
    public void render(IndustrialLiftDoorEntity blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // travel is in blocks and is 0 when closed; at 2 the slab is fully clipped and nothing is
        // drawn.
        float travel = 2f * Mth.lerp(partialTick, blockEntity.previousProgress, blockEntity.progress);
        if (travel >= 2f || blockEntity.getLevel() == null) return;
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.getValue(DoorBlock.FACING);
        boolean hingeLeft = state.getValue(DoorBlock.HINGE) == DoorHingeSide.LEFT;
        // Any block other than the blast block uses the radiation textures.
        String variant = state.getBlock() instanceof IndustrialMetalDoorBlastBlock
            ? "blast" : "radiation";

        pose.pushPose();
        // Rotate about the block centre; the slab is modelled over x 0..THICKNESS and z 0..1.
        pose.translate(0.5f, 0f, 0.5f);
        pose.mulPose(Axis.YN.rotationDegrees(facing.getClockWise().toYRot()));
        pose.translate(-0.5f, 0f, -0.5f);
        // Each leaf is lit from the block it currently sits in.
        for (var leaf = 0; leaf < 2; leaf++) {
            // Leaf 1 starts one block above leaf 0, and both clip at y = 2. At travel 0.4, leaf 1
            // spans 1.4..2 with topV 0.4, showing the lower 60% of its texture. Only leaf 1 can
            // reach the break, once travel is 1 or more.
            float offset = leaf + travel;
            float visibleEnd = Math.min(2f, offset + 1f);
            if (offset >= visibleEnd) break;
            var side = leaf == 0 ? "bottom" : "top";
            float topV = 1f - (visibleEnd - offset);
            int leafLight = LevelRenderer.getLightColor(blockEntity.getLevel(), offset >= 1f ? blockEntity.getBlockPos().above() : blockEntity.getBlockPos());
            // The hinge side decides which x face gets the side texture and which gets face, which
            // is top_mirrored on the upper leaf. It also decides which face of the lower leaf has
            // U mirrored.
            var face = leaf == 0 ? side : "top_mirrored";
            quad(pose, buffer(buffers, variant, hingeLeft ? side : face), leafLight, packedOverlay,
                new float[][] {{0f, offset, 0f}, {0f, offset, 1f}, {0f, visibleEnd, 1f}, {0f, visibleEnd, 0f}},
                !hingeLeft && leaf == 0, topV, -1f, 0f, 0f);
            quad(pose, buffer(buffers, variant, hingeLeft ? face : side), leafLight, packedOverlay,
                new float[][] {{THICKNESS, offset, 1f}, {THICKNESS, offset, 0f}, {THICKNESS, visibleEnd, 0f}, {THICKNESS, visibleEnd, 1f}},
                hingeLeft && leaf == 0, topV, 1f, 0f, 0f);
            // The left and right edge textures swap between z = 0 and z = 1 with the hinge side.
            quad(pose, buffer(buffers, variant, (hingeLeft ? "edge_left_" : "edge_right_") + side), leafLight, packedOverlay,
                new float[][] {{THICKNESS, offset, 0f}, {0f, offset, 0f}, {0f, visibleEnd, 0f}, {THICKNESS, visibleEnd, 0f}},
                true, topV, 0f, 0f, -1f);
            quad(pose, buffer(buffers, variant, (hingeLeft ? "edge_right_" : "edge_left_") + side), leafLight, packedOverlay,
                new float[][] {{0f, offset, 1f}, {THICKNESS, offset, 1f}, {THICKNESS, visibleEnd, 1f}, {0f, visibleEnd, 1f}},
                false, topV, 0f, 0f, 1f);
        }
        // Lit from the upper block once the bottom edge has risen a full block.
        int bottomEdgeLight = LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos().above(travel >= 1f ? 1 : 0));
        quad(pose, buffer(buffers, variant, "edge_bottom"), bottomEdgeLight, packedOverlay,
            new float[][] {{0f, travel, 0f}, {0f, travel, 1f}, {THICKNESS, travel, 1f}, {THICKNESS, travel, 0f}},
            !hingeLeft, 0f, 0f, -1f, 0f);
        // While moving, the top end is clipped at y = 2 and left uncapped.
        if (travel == 0f) {
            int top = LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos().above());
            quad(pose, buffer(buffers, variant, "edge_top"), top, packedOverlay,
                new float[][] {{THICKNESS, 2f, 0f}, {THICKNESS, 2f, 1f}, {0f, 2f, 1f}, {0f, 2f, 0f}},
                !hingeLeft, 0f, 0f, 1f, 0f);
        }
        pose.popPose();
    }

    private static VertexConsumer buffer(MultiBufferSource buffers, String variant, String texture) {
        // Resolves to
        // industrial_facilities:textures/block/industrial_metal_door_<variant>_<texture>.png, e.g.
        // ..._blast_edge_bottom.png; no-cull draws each face from both sides.
        return buffers.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("industrial_facilities",
            "textures/block/" + 
                "industrial_metal_door" + "_" + 
                variant + "_" + 
                texture + 
            ".png")));
    }

    private static void quad(PoseStack pose, VertexConsumer buffer, int light, int overlay, float[][] vertices, boolean flipU, float topV, float normalX, float normalY, float normalZ) {
        for (int vertex = 0; vertex < vertices.length; vertex++) {
            float[] point = vertices[vertex];
            // Vertices 0 and 3 get U 0 and vertices 1 and 2 get U 1, swapped by flipU. Vertices 0
            // and 1 get V 1 and the others get topV, which puts V 1 on the lower edge of every
            // leaf face.
            boolean right = (vertex == 0 || vertex == 3) != flipU;
            buffer.addVertex(pose.last(), point[0], point[1], point[2]).setColor(255, 255, 255, 255)
                .setUv(right ? 0f : 1f, vertex < 2 ? 1f : topV)
                .setLight(light).setOverlay(overlay).setNormal(pose.last(), normalX, normalY, normalZ);
        }
    }
}
