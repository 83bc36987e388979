/*
 * Draws the outer skin of a formed multiblock station from its controller's block entity, as flat
 * textured tiles laid over the steel casing blocks. Each station uses a Skin, which holds one
 * texture per face group plus an animated strip. render walks the six faces of the 3 × 3 × height
 * box and gives each casing cell its own slice of that face's texture. Cells whose outside
 * neighbour is solid are skipped. A running machine also shows an animation frame over one front
 * cell, and getRenderBoundingBox widens culling to the whole box.
 */
package fr.calvotia.industrialfacilities.production;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class ProductionShellRenderer implements BlockEntityRenderer<MachineEntity> {
    /**
     * animationRow counts front-face rows from the top, and emissive draws the animation at full
     * brightness instead of the face's light.
     */
    private record Skin(
            RenderType wall,
            RenderType front,
            RenderType top,
            RenderType bottom,
            RenderType animation,
            int animationRow,
            boolean emissive) {}

    private static final Skin FURNACE =
            skin("arc_furnace", "cap", "cap", "melt", 4, true);
    private static final Skin MIXER =
            skin("road_mixer", "top", "base", "rotor", 1, false);

    private static Skin skin(
            String folder, String top, String bottom, String animation, int row, boolean emissive) {
        return new Skin(
                material(folder, "wall"),
                material(folder, "front"),
                material(folder, top),
                material(folder, bottom),
                material(folder, animation),
                row,
                emissive);
    }

    /**
     * Loads textures/entity/<folder>/<part>.png from this mod's namespace, drawn cutout with no
     * back-face culling, so the quad's winding does not matter.
     */
    private static RenderType material(String folder, String part) {
        return RenderType.entityCutoutNoCull(
                ProductionContent.id("textures/entity/" + folder + "/" + part + ".png"));
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                ProductionContent.machines, context -> new ProductionShellRenderer());
    }

    @Override
    public AABB getRenderBoundingBox(MachineEntity machine) {
        // A single-block or unset station only needs its own block.
        if (machine.station == null || !machine.station.multiblock())
            return new AABB(machine.getBlockPos());
        var centre =
                machine.getBlockPos()
                        .relative(
                                machine.getBlockState().getValue(MachineBlock.FACING).getOpposite());
        // The box starts at the min-x, min-z corner block of the box centred one block behind the
        // controller. It grows 2 in x and z and height - 1 up, giving 3 × height × 3. The 0.005
        // margin covers tiles drawn up to 0.003 outside the blocks.
        return new AABB(centre.offset(-1, 0, -1))
                .expandTowards(2, machine.station.height - 1, 2)
                .inflate(0.005);
    }

    @Override
    public void render(
            MachineEntity machine,
            float partial,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        Level level = machine.getLevel();
        if (machine.station == null
                || !machine.station.multiblock()
                || !machine.formed
                || level == null) return;
        var front = machine.getBlockState().getValue(MachineBlock.FACING);
        var origin = machine.getBlockPos();
        var centre = origin.relative(front.getOpposite());
        int height = machine.station.height;
        // Every multiblock station other than MIXER uses the furnace skin.
        var skin = machine.station == Station.MIXER ? MIXER : FURNACE;
        for (var face : Direction.values()) {
            // The top and bottom faces are laid out 3 × 3, with rows running toward the front.
            // Side faces have height rows running down.
            boolean cap = face.getAxis().isVertical();
            // right always comes from a horizontal direction, so it never points up or down, which
            // tile relies on.
            var right = cap ? front.getCounterClockWise() : face.getCounterClockWise();
            var down = cap ? front : Direction.DOWN;
            int rows = cap ? 3 : height;
            // top-left casing of this face, seen from outside
            var first =
                    (cap ? centre.above(face == Direction.UP ? height - 1 : 0).relative(front.getOpposite()) : centre.relative(face).above(height - 1))
                            .relative(right.getOpposite());
            var surface =
                    face == Direction.UP
                            ? skin.top
                            : face == Direction.DOWN
                                    ? skin.bottom
                                    : face == front ? skin.front : skin.wall;
            for (int row = 0; row < rows; row++) for (int col = 0; col < 3; col++) {
                var cell = first.relative(right, col).relative(down, row);
                // Only casing cells get a tile, so the controller, hatches and FE inputs keep
                // their own block look.
                if (!level.getBlockState(cell)
                        .is(ProductionContent.blocks.get("steel_machine_casing"))) continue;
                var neighbour = cell.relative(face);
                // A face hidden by a solid neighbour is not drawn.
                if (level.getBlockState(neighbour).isSolidRender(level, neighbour)) continue;
                // The pose stack sits at the controller, so vertices use positions relative to it.
                var local = cell.subtract(origin);
                // Each tile is lit with the light of the block its face looks into.
                int faceLight = LevelRenderer.getLightColor(level, neighbour);
                // Column col / 3 and row / rows pick this cell's slice of the face texture. For
                // example, furnace side row 2 of 7 maps v from 2/7 to 3/7. The 0.501 offset lifts
                // the tile just off the block surface.
                tile(
                        buffers.getBuffer(surface),
                        poses.last(),
                        local,
                        face,
                        right,
                        down,
                        0.501f,
                        col / 3f,
                        row / (float) rows,
                        1 / 3f,
                        1f / rows,
                        faceLight,
                        overlay);
                // The animation covers the middle front cell at animationRow. Row 4 from the top
                // of the furnace's seven rows is its third layer up, and row 1 of the mixer's
                // three rows is its middle layer.
                if (machine.running
                        && face == front
                        && col == 1
                        && row == skin.animationRow) {
                    // Moves to the next frame every 3 ticks, through 8 frames stacked down the
                    // texture, each 0.125 tall. At game time 100 the frame is 33 % 8 = 1, so v
                    // runs from 0.125 to 0.25.
                    int frame = (int) ((level.getGameTime() / 3) % 8);
                    // Drawn at 0.503, in front of the tile at 0.501, so the two do not z-fight.
                    tile(
                            buffers.getBuffer(skin.animation),
                            poses.last(),
                            local,
                            face,
                            right,
                            down,
                            0.503f,
                            0,
                            frame / 8f,
                            1,
                            .125f,
                            skin.emissive ? LightTexture.FULL_BRIGHT : faceLight,
                            overlay);
                }
            }
        }
    }

    /**
     * Emits one quad centred on cell and pushed offset along normal. Corners go (0,0), (0,1),
     * (1,1), (1,0), with x along right and y along down. u grows with x and v grows with y, so the
     * texture's left and top edges land at the face's left and top.
     */
    private static void tile(
            VertexConsumer vertices,
            PoseStack.Pose pose,
            BlockPos cell,
            Direction normal,
            Direction right,
            Direction down,
            float offset,
            float u,
            float v,
            float du,
            float dv,
            int light,
            int overlay) {
        for (int corner = 0; corner < 4; corner++) {
            int x = corner >= 2 ? 1 : 0;
            int y = corner == 1 || corner == 2 ? 1 : 0;
            // h and k are ±0.5, half a block each way from the face centre.
            float h = x - 0.5f, k = y - 0.5f;
            // right has no vertical step, so the y coordinate leaves it out.
            vertices.addVertex(
                            pose,
                            cell.getX()
                                    + 0.5f
                                    + normal.getStepX() * offset
                                    + right.getStepX() * h
                                    + down.getStepX() * k,
                            cell.getY()
                                    + 0.5f
                                    + normal.getStepY() * offset
                                    + down.getStepY() * k,
                            cell.getZ()
                                    + 0.5f
                                    + normal.getStepZ() * offset
                                    + right.getStepZ() * h
                                    + down.getStepZ() * k)
                    .setColor(-1)
                    .setUv(u + du * x, v + dv * y)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, normal.getStepX(), normal.getStepY(), normal.getStepZ());
        }
    }
}
