/*
 * Draws industrial door frames and, for the entity that owns an assembled door (size above zero),
 * the moving door panels. Each frame block builds a bitmask of matching neighbours that picks its
 * frame tiles, closes unconnected sides with plain faces or groove liners, and, when it is active
 * and has a rail, adds a rail strip and a coloured status lens driven by its root door's progress.
 * The root then moves the pose to the door origin and draws panels by style: iris and jaw use
 * helper renderers, mesh gets panels, rails and a hazard band, lifting styles one slab and the
 * rest two halves that split apart. All geometry ends in panelQuad, quad and textured, where
 * panelQuad splits faces at block boundaries so per-block lighting applies.
 */
package fr.calvotia.industrialfacilities.door.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.calvotia.industrialfacilities.door.IndustrialDoorBlock;
import fr.calvotia.industrialfacilities.door.IndustrialDoorContent;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorFrameLayout;
import fr.calvotia.industrialfacilities.door.IndustrialDoorPlane;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;
import fr.calvotia.industrialfacilities.door.IndustrialDoorVisualState;
import fr.calvotia.industrialfacilities.door.IndustrialJawDoorMotion;
import fr.calvotia.industrialfacilities.door.IndustrialMeshDoorMotion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registered on the client side only, where the static register method below hooks this renderer
 * into block entity renderer registration.
 */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public class IndustrialDoorRenderer implements BlockEntityRenderer<IndustrialDoorEntity> {
    /**
     * Texture for the rail boxes and status lenses drawn in frame(); those parts sample single
     * texels of it.
     */
    private static final ResourceLocation FRAME = ResourceLocation.fromNamespaceAndPath("industrial_facilities", "textures/block/industrial_door_frame_32.png");
    /**
     * One pixel (1/16 block): the thickness of mesh rails and the overrun a mesh panel may take
     * past its visible end.
     */
    private static final double MESH_RAIL_HEIGHT = 1.0d / 16.0d;

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        // The constructor reference acts as the factory for every door block entity of this type.
        e.registerBlockEntityRenderer(IndustrialDoorContent.TYPE, IndustrialDoorRenderer::new);
    }

    /**
     * The context is not kept; the renderer holds no state, so its helpers are static.
     */
    public IndustrialDoorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public boolean shouldRenderOffScreen(IndustrialDoorEntity be) {
        // Only a root door entity draws panels reaching beyond its own block, so only it asks to
        // be rendered off screen.
        return be.size > 0;
    }

    /**
     * Doors stay drawn up to 128 blocks away.
     */
    public int getViewDistance() {
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(IndustrialDoorEntity be) {
        // Non-root blocks draw only their frame cube; the 0.125 margin covers parts outside it,
        // such as the lens quads at z = 1.125 and z = -0.125.
        if (be.size == 0) {
            return new AABB(be.getBlockPos()).inflate(0.125d);
        }
        // The root's box spans the whole door plane from the origin over size and height, with the
        // same margin.
        return be.plane().bounds(be.doorOrigin(), be.size, be.height()).inflate(0.125d);
    }

    @Override
    public void render(IndustrialDoorEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Stops if the block was replaced by another block or the entity has no level, since
        // lighting reads the level.
        if (!(be.getBlockState().getBlock() instanceof IndustrialDoorBlock block) || be.getLevel() == null) return;
        IndustrialDoorPlane plane = be.plane();
        Direction f = plane.facing();
        // Frame lighting is anchored on this block; the last argument is false here and true for
        // the panel lighting built later.
        IndustrialDoorLighting lighting = new IndustrialDoorLighting(be.getLevel(), be.getBlockPos(), plane, false);
        // Rotates about the block centre so the local model, authored with its front at z = 1,
        // faces the plane's facing.
        pose.pushPose();
        pose.translate(0.5d, 0.5d, 0.5d);
        // Up and down facings pitch about X; horizontal ones yaw about Y using rotationDegrees.
        if (f.getAxis().isVertical()) {
            pose.mulPose(Axis.XP.rotationDegrees(f == Direction.UP ? -90.0f : 90.0f));
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(rotationDegrees(f)));
        }
        // A rotated plane is spun a quarter turn about Z, swapping local rows and columns.
        if (plane.rotated()) {
            pose.mulPose(Axis.ZP.rotationDegrees(90.0f));
        }
        // Moves the pivot back so all geometry below is in local block units from 0 to 1.
        pose.translate(-0.5d, -0.5d, -0.5d);
        frame(be, plane, pose, buffers, lighting);
        // An inactive controller shows a box standing 1/16 proud of the front face (z from 1 to
        // 17/16) with a screen quad just in front of it.
        if (block.controller && !be.getBlockState().getValue(IndustrialDoorBlock.ACTIVE)) {
            VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(block.style, "frame")));
            // box gives every face the same u and v, so the whole box takes the colour of one
            // texel.
            box(pose, out, 2.0f / 16.0f, 2.0f / 16.0f, 16.0f / 16.0f, 14.0f / 16.0f, 14.0f / 16.0f, 17.0f / 16.0f, 21.0f / 64.0f, 33.0f / 64.0f, lighting);
            out = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(block.style, "controller")));
            // The screen sits at z = 1.0703125, which is 17/16 plus 1/128, just in front of the
            // box face so the two do not z-fight.
            quad(pose, out, new float[][]{{10.0f / 64.0f, 10.0f / 64.0f, 1.0703125f}, {54.0f / 64.0f, 10.0f / 64.0f, 1.0703125f}, {54.0f / 64.0f, 54.0f / 64.0f, 1.0703125f}, {10.0f / 64.0f, 54.0f / 64.0f, 1.0703125f}}, 0.0f, 0.0f, 1.0f, 1.0f, lighting, 0.0f, 0.0f, 1.0f);
        }
        // Frame blocks that are not a door root stop after the frame.
        if (be.size <= 0) {
            pose.popPose();
            return;
        }
        ResourceLocation panel = texture(block.style, "panel");
        // Glass is drawn translucent; mesh, iris and jaw use culled cutout; all other styles use
        // cutout without culling.
        RenderType type = switch (block.style) {
            case GLASS -> RenderType.entityTranslucent(panel);
            case MESH, IRIS, JAW -> RenderType.entityCutout(panel);
            default -> RenderType.entityCutoutNoCull(panel);
        };
        VertexConsumer out = buffers.getBuffer(type);
        BlockPos origin = be.doorOrigin();
        BlockPos controller = be.getBlockPos();
        // Shifts from the controller's block to the door origin in plane column and row units, so
        // panel geometry below is placed relative to the origin.
        pose.translate(plane.column(controller, origin), plane.row(controller, origin), 0.0f);
        // Interpolates progress between ticks: previous 0.4, current 0.5 and partial 0.5 give
        // 0.45.
        float p = be.previousProgress + (be.progress - be.previousProgress) * partial;
        // The opening excludes the frame ring: panels run from local 1 to h + 1, so a door of
        // height 5 has h = 3.
        int h = be.height() - 2;
        // Panel lighting is re-anchored on the door origin so sample positions match the
        // translated geometry.
        lighting = new IndustrialDoorLighting(be.getLevel(), origin, plane, true);
        if (block.style == IndustrialDoorStyle.IRIS) {
            IndustrialIrisDoorRenderer.render(pose, out, h, p, lighting);
        } else if (block.style == IndustrialDoorStyle.JAW) {
            IndustrialJawDoorMotion.Layout jaws = IndustrialJawDoorMotion.layout(be, plane);
            // Sideways jaws are drawn in a frame moved to column size and turned a quarter turn
            // about Z, so the jaw renderer's motion runs along the other axis.
            if (jaws.sideways()) {
                pose.translate(be.size, 0.0f, 0.0f);
                pose.mulPose(Axis.ZP.rotationDegrees(90.0f));
                // Lighting is rebuilt at column size - 1 of row 0 with the across direction
                // reversed, matching that turned frame.
                lighting = new IndustrialDoorLighting(be.getLevel(), plane.at(origin, be.size - 1, 0),
                        f, plane.up(), plane.across().getOpposite(), true);
            }
            IndustrialJawDoorRenderer.render(pose, buffers, out, jaws,
                    p, lighting, texture(block.style, "hazard"));
        } else if (block.style == IndustrialDoorStyle.MESH) {
            // Both mesh panels come from the same opening height and progress, so they move
            // together.
            IndustrialMeshDoorMotion.Panel lower = IndustrialMeshDoorMotion.lower(h, p);
            IndustrialMeshDoorMotion.Panel upper = IndustrialMeshDoorMotion.upper(h, p);
            // The lower panel is trimmed by the hazard band height at its foot, where the hazard
            // band is drawn, and by one rail at its head; the upper one only by one rail at its
            // foot.
            meshPanel(pose, out, h, lower, IndustrialMeshDoorMotion.HAZARD_HEIGHT, MESH_RAIL_HEIGHT, lighting);
            meshPanel(pose, out, h, upper, MESH_RAIL_HEIGHT, 0.0d, lighting);
            VertexConsumer rail = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(block.style, "frame_middle")));
            // One rail sits at the bottom of the upper panel and another at the top of the lower
            // panel, one rail height below its raised end.
            meshRail(pose, rail, h, upper.bottom(), upper.depth(), lighting);
            meshRail(pose, rail, h, lower.end() + lower.rise() - MESH_RAIL_HEIGHT, lower.depth(), lighting);
            VertexConsumer hazard = buffers.getBuffer(RenderType.entityCutout(texture(block.style, "hazard")));
            // The hazard band is derived from the lower panel so it follows it.
            meshHazardBand(pose, hazard, h, IndustrialMeshDoorMotion.hazardBeam(lower), lighting);
        } else if (block.style.lifts()) {
            // Lifting doors move as a single panel.
            segment(pose, out, 0.0d, h, h * p, h, lighting);
        } else {
            // Split doors open as two halves moving apart: at p = 1 the lower half spans -half to
            // 0 and the upper spans h to 1.5h, so segment skips both.
            double half = h / 2.0d;
            double travel = half * p;
            segment(pose, out, 0.0d, half, -travel, h, lighting);
            segment(pose, out, half, h, travel, h, lighting);
        }
        pose.popPose();
    }

    /**
     * Yaw in degrees for a horizontal facing; SOUTH falls to the default of 0, and UP and DOWN
     * never reach this from render.
     */
    public static float rotationDegrees(Direction facing) {
        return switch (facing) {
            case EAST -> 90.0f;
            case NORTH -> 180.0f;
            case WEST -> 270.0f;
            default -> 0.0f;
        };
    }

    /**
     * Hazard-frame styles pick a striped tile from the block's place in the door; other styles
     * pick a tile from the neighbour mask.
     */
    public static IndustrialDoorFrameLayout.Tile frameTile(IndustrialDoorEntity be) {
        IndustrialDoorPlane plane = be.plane();
        if (be.style().hasHazardFrame()) return hazardFrameTile(be, plane);
        return IndustrialDoorFrameLayout.tile(frameMask(be, plane));
    }

    /**
     * Bits are 1 up, 2 across (right), 4 down and 8 left; a block with matching neighbours above
     * and below gets 5.
     */
    private static int frameMask(IndustrialDoorEntity be, IndustrialDoorPlane plane) {
        int mask = 0;
        Direction up = plane.up();
        Direction right = plane.across();
        if (compatible(be, be.getBlockPos().relative(up), plane)) mask |= 1;
        if (compatible(be, be.getBlockPos().relative(right), plane)) mask |= 2;
        if (compatible(be, be.getBlockPos().relative(up.getOpposite()), plane)) mask |= 4;
        if (compatible(be, be.getBlockPos().relative(right.getOpposite()), plane)) mask |= 8;
        return mask;
    }

    private static boolean compatible(IndustrialDoorEntity be, BlockPos pos, IndustrialDoorPlane plane) {
        // Neighbours in unloaded chunks count as unconnected instead of being read.
        if (!be.getLevel().hasChunkAt(pos)) return false;
        BlockState state = be.getLevel().getBlockState(pos);
        // A neighbour connects only with the same style, the same plane and a door entity with an
        // equal owner; two null owners count as equal.
        return state.getBlock() instanceof IndustrialDoorBlock nextBlock &&
            nextBlock.style == be.style() &&
            IndustrialDoorBlock.plane(state) == plane &&
            be.getLevel().getBlockEntity(pos) instanceof IndustrialDoorEntity next &&
            Objects.equals(be.owner, next.owner);
    }

    /**
     * Resolves the door this block belongs to: itself if assembled, else its owner if that entity
     * exists and is assembled, else null.
     */
    private static IndustrialDoorEntity root(IndustrialDoorEntity be) {
        if (be.size > 0) return be;
        return be.owner != null && be.getLevel().getBlockEntity(be.owner) instanceof IndustrialDoorEntity d && d.size > 0 ? d : null;
    }

    private static void frame(IndustrialDoorEntity be, IndustrialDoorPlane plane, PoseStack pose, MultiBufferSource buffers, IndustrialDoorLighting light) {
        renderFrameBody(be, plane, pose, buffers, light);
        // The rail and lamp are drawn only when the block state has both ACTIVE and RAIL set.
        if (!be.getBlockState().getValue(IndustrialDoorBlock.ACTIVE) || !be.getBlockState().getValue(IndustrialDoorBlock.RAIL)) return;
        IndustrialDoorEntity d = root(be);
        if (d == null) return;
        // Row of this block above the door origin; railStart and railEnd give the rail span in
        // this block's local y, and an empty span means the rail misses this block.
        int row = plane.row(d.doorOrigin(), be.getBlockPos());
        int height = d.height();
        float y0 = (float) IndustrialDoorVisualState.railStart(height, row);
        float y1 = (float) IndustrialDoorVisualState.railEnd(height, row);
        if (y1 <= y0) return;
        // The lamp colour depends on current and target progress and on game time; OFF suppresses
        // the lens.
        int color = IndustrialDoorVisualState.lampColor(d.progress, d.targetProgress(), be.getLevel().getGameTime());
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(FRAME));
        // Front and back get mirrored copies: a 7/64-deep rail body (z 1 to 71/64, or -7/64 to 0)
        // capped by a 0.5/64 plate on the outside.
        for (boolean backSide : new boolean[]{false, true}) {
            float z0 = backSide ? -7.0f / 64.0f : 1.0f;
            float z1 = backSide ? 0.0f : 71.0f / 64.0f;
            box(pose, out, 22.0f / 64.0f, y0, z0, 42.0f / 64.0f, y1, z1, 1.0f / 64.0f, 33.0f / 64.0f, light);
            box(pose, out, 24.0f / 64.0f, y0, backSide ? -7.5f / 64.0f : 71.0f / 64.0f, 40.0f / 64.0f, y1, backSide ? -7.0f / 64.0f : 71.5f / 64.0f, 21.0f / 64.0f, 33.0f / 64.0f, light);
            // The lens is inset 2/64 from each rail end, shifted into this block by subtracting
            // row and clipped to this block's rail span.
            float lens0 = (float) Math.max(y0, IndustrialDoorVisualState.railBottom(height) + 2.0d / 64.0d - row);
            float lens1 = (float) Math.min(y1, IndustrialDoorVisualState.railTop(height) - 2.0d / 64.0d - row);
            // Lenses sit at z = 72/64 or -8/64, just beyond the cap plates.
            if (color != IndustrialDoorVisualState.OFF && lens1 > lens0) lens(pose, out, 28.0f / 64.0f, 36.0f / 64.0f, lens0, lens1, backSide ? -0.125f : 1.125f, color);
        }
    }

    private static void renderFrameBody(IndustrialDoorEntity be, IndustrialDoorPlane plane, PoseStack pose, MultiBufferSource buffers, IndustrialDoorLighting light) {
        IndustrialDoorStyle style = ((IndustrialDoorBlock) be.getBlockState().getBlock()).style;
        int mask = frameMask(be, plane);
        // Unit squares at z = 1 (front) and z = 0 (back), listed from the bottom-left corner
        // counter-clockwise.
        float[][] front = {{0.0f, 0.0f, 1.0f}, {1.0f, 0.0f, 1.0f}, {1.0f, 1.0f, 1.0f}, {0.0f, 1.0f, 1.0f}};
        float[][] back = {{0.0f, 0.0f, 0.0f}, {1.0f, 0.0f, 0.0f}, {1.0f, 1.0f, 0.0f}, {0.0f, 1.0f, 0.0f}};
        if (style.hasHazardFrame()) {
            IndustrialDoorFrameLayout.Tile tile = hazardFrameTile(be, plane);
            VertexConsumer concrete = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(style, tile.part())));
            material(pose, concrete, front, tile, light, 0.0f, 0.0f, 1.0f);
            material(pose, concrete, back, tile, light, 0.0f, 0.0f, -1.0f);
        } else {
            frameFace(pose, buffers, style, front, mask, light, 0.0f, 0.0f, 1.0f);
            frameFace(pose, buffers, style, back, mask, light, 0.0f, 0.0f, -1.0f);
        }
        // Groove sections are looked up only for blocks of an assembled door; a section says which
        // side face gets a liner.
        IndustrialDoorEntity door = assembledRoot(be);
        IndustrialDoorFrameGroove.Section section = door != null ?
            IndustrialDoorFrameGroove.section(door, be.getBlockPos(), plane) : null;
        // Side faces are drawn only where no matching neighbour closes them; top and bottom faces
        // pass only the left and right bits (0b1010), and left and right faces only the up and
        // down bits (0b0101), the neighbours along their edges.
        if ((mask & 1) == 0) {
            frameSide(pose, buffers, style, new float[][]{{0.0f, 1.0f, 1.0f}, {1.0f, 1.0f, 1.0f}, {1.0f, 1.0f, 0.0f}, {0.0f, 1.0f, 0.0f}}, mask & 0b1010, section, 1, light, 0.0f, 1.0f);
        }
        if ((mask & 4) == 0) {
            frameSide(pose, buffers, style, new float[][]{{0.0f, 0.0f, 0.0f}, {1.0f, 0.0f, 0.0f}, {1.0f, 0.0f, 1.0f}, {0.0f, 0.0f, 1.0f}}, mask & 0b1010, section, 4, light, 0.0f, -1.0f);
        }
        if ((mask & 8) == 0) {
            frameSide(pose, buffers, style, new float[][]{{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 1.0f}, {0.0f, 1.0f, 1.0f}, {0.0f, 1.0f, 0.0f}}, mask & 0b0101, section, 8, light, -1.0f, 0.0f);
        }
        if ((mask & 2) == 0) {
            frameSide(pose, buffers, style, new float[][]{{1.0f, 0.0f, 1.0f}, {1.0f, 0.0f, 0.0f}, {1.0f, 1.0f, 0.0f}, {1.0f, 1.0f, 1.0f}}, mask & 0b0101, section, 2, light, 1.0f, 0.0f);
        }
    }

    private static void frameSide(PoseStack pose, MultiBufferSource buffers,
                                  IndustrialDoorStyle style, float[][] points, int mask,
                                  IndustrialDoorFrameGroove.Section section, int face,
                                  IndustrialDoorLighting light, float nx, float ny) {
        // Without a section for this face, the side is a plain frame face with a normal lying in
        // the plane (nz = 0).
        if (section == null || section.face() != face) {
            frameFace(pose, buffers, style, points, mask, light, nx, ny, 0.0f);
            return;
        }
        // Iris liners use the hazard texture, jaw liners choose between liner and reveal by
        // whether the section is grooved, and other styles use the groove texture.
        ResourceLocation liner = switch (style) {
            case IRIS -> texture(style, "hazard");
            case JAW -> texture(style, section.grooved() ? "frame_liner" : "frame_reveal");
            default -> texture(style, "frame_groove");
        };
        VertexConsumer material = buffers.getBuffer(RenderType.entityCutoutNoCull(liner));
        // The face's packed light is worked out once from the unsplit side face and handed to the
        // groove renderer.
        IndustrialDoorFrameGroove.render(pose, material, light, light.face(points, nx, ny, 0.0f),
            style, section, nx, ny);
    }

    private static IndustrialDoorEntity assembledRoot(IndustrialDoorEntity frame) {
        // Only ACTIVE frame blocks resolve a root; inactive ones are treated as not part of a
        // door.
        return frame.getBlockState().getValue(IndustrialDoorBlock.ACTIVE) ? root(frame) : null;
    }

    private static IndustrialDoorFrameLayout.Tile hazardFrameTile(IndustrialDoorEntity frame, IndustrialDoorPlane plane) {
        IndustrialDoorEntity door = assembledRoot(frame);
        // Without an assembled door the tile for mask 0 is used.
        if (door == null) return IndustrialDoorFrameLayout.tile(0);
        int column = plane.column(door.doorOrigin(), frame.getBlockPos());
        int row = plane.row(door.doorOrigin(), frame.getBlockPos());
        // The stripe tile follows from the block's column and row from the origin within a door of
        // the given size and height.
        return IndustrialDoorFrameLayout.stripedTile(column, row, door.size, door.height());
    }

    private static void frameFace(PoseStack pose, MultiBufferSource buffers, IndustrialDoorStyle style, float[][] points, int mask, IndustrialDoorLighting light, float nx, float ny, float nz) {
        // Hazard-frame styles always take the tile for mask 0 here, ignoring the neighbour mask.
        IndustrialDoorFrameLayout.Tile t = IndustrialDoorFrameLayout.tile(style.hasHazardFrame() ? 0 : mask);
        // A corner tile is built from the middle texture drawn twice, once per triangle, instead
        // of a corner texture.
        boolean corner = t.part().equals("frame_corner");
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(style, corner ? "frame_middle" : t.part())));
        if (!corner) {
            material(pose, out, points, t, light, nx, ny, nz);
            return;
        }
        // Each triangle is given as a quad with its last vertex repeated; the first is the
        // upper-left half, the second the lower-right half.
        float[][][] triangles = {
                {{0.0f, 0.0f}, {1.0f, 1.0f}, {0.0f, 1.0f}, {0.0f, 1.0f}},
                {{0.0f, 0.0f}, {1.0f, 0.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}}
        };
        for (int half = 0; half < 2; half++) {
            float[][] vertices = new float[4][3];
            float[][] coords = new float[4][2];
            for (int i = 0; i < 4; i++) {
                float x = triangles[half][i][0];
                float y = triangles[half][i][1];
                // The second half swaps the axes, so the middle texture runs turned a quarter in
                // it: (1, 1) in half 0 maps to (1, 0), and (1, 0) in half 1 maps to (0, 0).
                coords[i] = half == 0 ? new float[]{x, 1.0f - y} : new float[]{y, 1.0f - x};
                // Positions are rotated by the tile's turns, then mapped onto the face from corner
                // 0 along edges 0-1 and 0-3.
                float[] rotated = IndustrialDoorFrameLayout.uv(x, y, t.turns());
                for (int axis = 0; axis < 3; axis++) {
                    vertices[i][axis] = points[0][axis] + rotated[0] * (points[1][axis] - points[0][axis]) + rotated[1] * (points[3][axis] - points[0][axis]);
                }
            }
            textured(pose, out, vertices, coords, light, nx, ny, nz);
        }
    }

    private static void material(PoseStack pose, VertexConsumer out, float[][] p, IndustrialDoorFrameLayout.Tile t, IndustrialDoorLighting light, float nx, float ny, float nz) {
        // Corners start at v = 1 along the bottom since points begin at the bottom-left; uv then
        // rotates them by the tile's turns.
        float[][] coords = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) coords[i] = IndustrialDoorFrameLayout.uv(coords[i][0], coords[i][1], t.turns());
        textured(pose, out, p, coords, light, nx, ny, nz);
    }

    /**
     * Six outward faces of an axis-aligned box from (x0, y0, z0) to (x1, y1, z1), all sampling the
     * single texel (u, v).
     */
    static void box(PoseStack pose, VertexConsumer out, float x0, float y0, float z0, float x1, float y1, float z1, float u, float v, IndustrialDoorLighting light) {
        quad(pose, out, new float[][]{{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}}, u, v, u, v, light, 0, 0, 1);
        quad(pose, out, new float[][]{{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}, u, v, u, v, light, 0, 0, -1);
        quad(pose, out, new float[][]{{x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}}, u, v, u, v, light, 0, 1, 0);
        quad(pose, out, new float[][]{{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}}, u, v, u, v, light, 0, -1, 0);
        quad(pose, out, new float[][]{{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}}, u, v, u, v, light, -1, 0, 0);
        quad(pose, out, new float[][]{{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}}, u, v, u, v, light, 1, 0, 0);
    }

    /**
     * Lens quads ignore world light and are drawn full bright, taking their colour from the packed
     * RGB in color.
     */
    private static void lens(PoseStack pose, VertexConsumer out, float x0, float x1, float y0, float y1, float z, int color) {
        float[][] points = {{x0, y0, z}, {x1, y0, z}, {x1, y1, z}, {x0, y1, z}};
        // The normal faces -Z for back lenses (z below 0) and +Z otherwise.
        for (float[] p : points)
            out.addVertex(pose.last(), p[0], p[1], p[2]).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, 255).setUv(11.0f / 64.0f, 33.0f / 64.0f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(pose.last(), 0, 0, z < 0 ? -1.0f : 1.0f);
    }

    /**
     * A mesh panel is drawn as strips one block tall so its texture repeats once per block row
     * across the opening.
     */
    private static void meshPanel(PoseStack pose, VertexConsumer out, int height,
                                  IndustrialMeshDoorMotion.Panel panel, double footHeight,
                                  double headHeight, IndustrialDoorLighting light) {
        // Rise lifts the whole panel, so its visible end is the opening height minus rise.
        double start = panel.start() + footHeight;
        double visibleEnd = height - panel.rise();
        if (start >= visibleEnd) return;
        // Let the panel run slightly past its visible end.
        double end = Math.min(panel.end() - headHeight, visibleEnd + MESH_RAIL_HEIGHT);
        // The head trim can pull the end below the start, leaving nothing to draw.
        if (start >= end) return;
        float z = (float) panel.depth();
        for (int row = (int) start; row < end; row++) {
            double from = Math.max(row, start);
            double to = Math.min(row + 1, end);
            float bottom = (float) (1.0d + from + panel.rise());
            float top = (float) (1.0d + to + panel.rise());
            // V maps each strip to its share of one block: start 0.25 and end 1.5 give row 0 with
            // v from 0.75 to 0, and row 1 with v from 1 to 0.5.
            float topV = (float) (row + 1 - to);
            float bottomV = (float) (row + 1 - from);
            // The opening is as wide as it is tall, so height columns are drawn, from local x 1 to
            // height + 1.
            for (int column = 0; column < height; column++) {
                float left = column + 1;
                float right = left + 1.0f;
                panelQuad(pose, out, new float[][]{{left, bottom, z}, {right, bottom, z}, {right, top, z}, {left, top, z}}, 0.0f, topV, 1.0f, bottomV, light, 0, 0, 1);
                // The back face reverses the vertex order and mirrors u so it faces -Z without a
                // flipped texture.
                panelQuad(pose, out, new float[][]{{right, bottom, z}, {left, bottom, z}, {left, top, z}, {right, top, z}}, 1.0f, topV, 0.0f, bottomV, light, 0, 0, -1);
            }
        }
    }

    private static void meshRail(PoseStack pose, VertexConsumer out, int height, double bottom,
                                 double depth, IndustrialDoorLighting light) {
        // A rail at or above the top of the opening is not drawn.
        if (bottom >= height) return;
        float z = (float) depth;
        // The rail is a 0.08-thick box centred on the panel depth, clipped at one rail height
        // above the opening, coloured by one texel.
        box(pose, out, 1.0f, (float) (1.0d + bottom), z - 0.04f,
            height + 1, (float) (1.0d + Math.min(height + MESH_RAIL_HEIGHT, bottom + MESH_RAIL_HEIGHT)),
            z + 0.04f, 19.0f / 64.0f, 21.0f / 64.0f, light);
    }

    private static void meshHazardBand(PoseStack pose, VertexConsumer out, int height,
                                       IndustrialMeshDoorMotion.Panel beam, IndustrialDoorLighting light) {
        double bottom = beam.bottom();
        // A band whose bottom is at or above the opening top is hidden.
        if (bottom >= height) return;
        double top = Math.min(height + MESH_RAIL_HEIGHT, beam.end() + beam.rise());
        float y0 = (float) (1.0d + bottom);
        float y1 = (float) (1.0d + top);
        // When the band is clipped, its top texels are cut off: half the hazard height visible
        // gives topV = 0.5, and bottom edges always use v = 1.
        float topV = (float) (1.0d - (top - bottom) / IndustrialMeshDoorMotion.HAZARD_HEIGHT);
        float front = (float) beam.farDepth();
        float back = (float) beam.nearDepth();
        float left = 1.0f;
        float right = height + 1;
        // Front and back faces are split per column so each block column repeats the stripe
        // texture.
        for (int col = 0; col < height; col++) {
            float x0 = col + 1;
            float x1 = x0 + 1.0f;
            panelQuad(pose, out, new float[][]{{x0, y0, front}, {x1, y0, front}, {x1, y1, front}, {x0, y1, front}}, 0.0f, topV, 1.0f, 1.0f, light, 0, 0, 1);
            panelQuad(pose, out, new float[][]{{x1, y0, back}, {x0, y0, back}, {x0, y1, back}, {x1, y1, back}}, 0.0f, topV, 1.0f, 1.0f, light, 0, 0, -1);
        }
        float u = 1.0f / 64.0f;
        float v = 12.0f / 64.0f;
        // Top, bottom and end caps span the full width and sample one texel.
        panelQuad(pose, out, new float[][]{{left, y1, front}, {right, y1, front}, {right, y1, back}, {left, y1, back}}, u, v, u, v, light, 0, 1, 0);
        panelQuad(pose, out, new float[][]{{left, y0, back}, {right, y0, back}, {right, y0, front}, {left, y0, front}}, u, v, u, v, light, 0, -1, 0);
        panelQuad(pose, out, new float[][]{{left, y0, back}, {left, y0, front}, {left, y1, front}, {left, y1, back}}, u, v, u, v, light, -1, 0, 0);
        panelQuad(pose, out, new float[][]{{right, y0, front}, {right, y0, back}, {right, y1, back}, {right, y1, front}}, u, v, u, v, light, 1, 0, 0);
    }

    /**
     * Draws a slab between start and end shifted by offset, clipped to the opening but allowed to
     * overrun it by 1/16 at each end.
     */
    private static void segment(PoseStack pose, VertexConsumer out, double start, double end, double offset, double height, IndustrialDoorLighting light) {
        double bottom = start + offset;
        double top = end + offset;
        // Skipped when nothing of it lies within 0 to height, even if part of it would reach into
        // the overrun margin.
        if (Math.min(height, top) <= Math.max(0.0d, bottom)) return;
        float depth = (float) (2.0d / 32.0d);
        double a = Math.max(-depth, bottom);
        double b = Math.min(height + depth, top);
        float y0 = (float) (1.0d + a);
        float y1 = (float) (1.0d + b);
        float x0 = 1.0f;
        float x1 = (float) height + 1.0f;
        float back = IndustrialDoorFrameGroove.PANEL_BACK;
        float front = IndustrialDoorFrameGroove.PANEL_FRONT;
        // V comes from the unshifted positions, so the texture moves with the panel instead of
        // sliding over it.
        float v0 = IndustrialDoorVisualState.panelV(height, b - offset);
        float v1 = IndustrialDoorVisualState.panelV(height, a - offset);
        panelQuad(pose, out, new float[][]{{x0, y0, front}, {x1, y0, front}, {x1, y1, front}, {x0, y1, front}}, 0.0f, v0, 1.0f, v1, light, 0, 0, 1);
        panelQuad(pose, out, new float[][]{{x1, y0, back}, {x0, y0, back}, {x0, y1, back}, {x1, y1, back}}, 0.0f, v0, 1.0f, v1, light, 0, 0, -1);
        // Edge faces all use the same corner of the texture, from 0 to 0.5 in u and v.
        panelQuad(pose, out, new float[][]{{x0, y1, front}, {x1, y1, front}, {x1, y1, back}, {x0, y1, back}}, 0, 0, 0.5f, 0.5f, light, 0, 1, 0);
        panelQuad(pose, out, new float[][]{{x0, y0, back}, {x1, y0, back}, {x1, y0, front}, {x0, y0, front}}, 0, 0, 0.5f, 0.5f, light, 0, -1, 0);
        panelQuad(pose, out, new float[][]{{x0, y0, back}, {x0, y0, front}, {x0, y1, front}, {x0, y1, back}}, 0, 0, 0.5f, 0.5f, light, -1, 0, 0);
        panelQuad(pose, out, new float[][]{{x1, y0, front}, {x1, y0, back}, {x1, y1, back}, {x1, y1, front}}, 0, 0, 0.5f, 0.5f, light, 1, 0, 0);
    }

    /**
     * Splits a quad into pieces at every block boundary crossed by its 0-1 and 0-3 edges, so each
     * piece is lit from its own block; an edge from x = 1 to x = 4 gives cuts 0, 1/3, 2/3 and 1,
     * or three columns.
     */
    static void panelQuad(PoseStack pose, VertexConsumer out, float[][] p, float u0, float v0,
                          float u1, float v1, IndustrialDoorLighting light,
                          float nx, float ny, float nz) {
        float[] columns = lightCuts(p[0], p[1]);
        float[] rows = lightCuts(p[0], p[3]);
        for (int row = 0; row < rows.length - 1; row++) {
            for (int column = 0; column < columns.length - 1; column++) {
                float a = columns[column];
                float b = columns[column + 1];
                float c = rows[row];
                float d = rows[row + 1];
                float[][] q = new float[4][3];
                float[][] st = {{a, c}, {b, c}, {b, d}, {a, d}};
                for (int i = 0; i < 4; i++) {
                    for (int axis = 0; axis < 3; axis++) {
                        q[i][axis] = p[0][axis]
                            + st[i][0] * (p[1][axis] - p[0][axis])
                            + st[i][1] * (p[3][axis] - p[0][axis]);
                    }
                }
                // Each piece gets the matching slice of the UV range, with v1 at its bottom edge
                // and v0 at its top.
                quad(pose, out, q,
                    u0 + (u1 - u0) * a, v1 + (v0 - v1) * d,
                    u0 + (u1 - u0) * b, v1 + (v0 - v1) * c,
                    light, nx, ny, nz);
            }
        }
    }

    // Parametric positions where the edge crosses block boundaries along its dominant axis.
    private static float[] lightCuts(float[] start, float[] end) {
        // Uses the axis along which the edge moves the most.
        int axis = 0;
        for (int i = 1; i < 3; i++) {
            if (Math.abs(end[i] - start[i]) > Math.abs(end[axis] - start[axis])) axis = i;
        }
        // A zero delta adds no cuts, since the loop needs min below max, so no division by zero
        // happens.
        float delta = end[axis] - start[axis];
        List<Float> cuts = new ArrayList<>();
        cuts.add(0.0f);
        cuts.add(1.0f);
        for (int cell = (int) Math.floor(Math.min(start[axis], end[axis])) + 1;
             cell < Math.max(start[axis], end[axis]); cell++) {
            cuts.add((cell - start[axis]) / delta);
        }
        // A decreasing edge adds cuts in descending order: from 4 to 1 it adds 2/3 then 1/3, so
        // the list is sorted.
        cuts.sort(Float::compare);
        float[] result = new float[cuts.size()];
        for (int i = 0; i < result.length; i++) result[i] = cuts.get(i);
        return result;
    }

    private static void quad(PoseStack pose, VertexConsumer out, float[][] p, float u0, float v0, float u1, float v1, IndustrialDoorLighting light, float nx, float ny, float nz) {
        // Points are expected from the bottom-left counter-clockwise: bottom corners get v1 and
        // top corners v0.
        textured(pose, out, p, new float[][]{{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}}, light, nx, ny, nz);
    }

    private static void textured(PoseStack pose, VertexConsumer out,
            float[][] p, float[][] uv, IndustrialDoorLighting light,
            float nx, float ny, float nz) {
        // Works out the face's packed light from its points and normal before the per-vertex pass.
        textured(pose, out, p, uv, light, nx, ny, nz,
            light.face(p, nx, ny, nz));
    }

    static void textured(PoseStack pose, VertexConsumer out, float[][] p,
            float[][] uv, IndustrialDoorLighting light, float nx, float ny,
            float nz, int packedLight) {
        for (int i = 0; i < 4; i++) {
            // Vertices are untinted and without overlay; each light value comes from light.vertex,
            // given its position, the normal's z and the face's packed light.
            out.addVertex(pose.last(), p[i][0], p[i][1], p[i][2]).setColor(255, 255, 255, 255).setUv(uv[i][0], uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light.vertex(p[i], nz, packedLight)).setNormal(pose.last(), nx, ny, nz);
        }
    }

    private static ResourceLocation texture(IndustrialDoorStyle style, String part) {
        // Every door texture lives in the industrial_facilities namespace under a path the style
        // derives from the part name.
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities", style.texturePath(part));
    }
}
