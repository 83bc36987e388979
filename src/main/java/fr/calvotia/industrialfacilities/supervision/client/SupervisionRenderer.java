/*
 * Draws an assembled supervision console's network graph onto its front face in the world. Each
 * frame, render turns the pose to match the block's facing and scales canvas pixels onto the
 * console's area of columns and rows. It then draws three layers: background quads, moving signal
 * quads, and text. Small z offsets keep each layer in front of the one before. The costly layout
 * work (the surface frame, the signal plan and the timed nodes) happens in graph(). The result is
 * cached per console until the network view instance, sector, page or language object changes.
 */
package fr.calvotia.industrialfacilities.supervision.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.calvotia.industrialfacilities.supervision.GraphLayout;
import fr.calvotia.industrialfacilities.supervision.NetworkView;
import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleBlock;
import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleEntity;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.world.phys.AABB;

public final class SupervisionRenderer implements BlockEntityRenderer<SupervisionConsoleEntity> {
    /**
     * Keeps the inputs a layout was built from (network, sector, page, language) next to its
     * outputs, so graph() can compare the inputs and reuse the outputs.
     */
    private record CachedGraph(NetworkView network, String sector, int page, Language language, WorldGraphSurface.Frame frame, List<GraphSignalPainter.Travel> signals, List<GraphLayout.Point> timedNodes) {}

    /**
     * Weak keys let an entry be dropped once its console entity is no longer referenced anywhere
     * else.
     */
    private final Map<SupervisionConsoleEntity, CachedGraph> cache = new WeakHashMap<>();

    public SupervisionRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(SupervisionConsoleEntity machine) {
        // An assembled console's culling box spans the whole multiblock, so the screen still draws
        // when only part of it is in view; otherwise the box is the single block.
        return machine.assembled() ? machine.bounds() : new AABB(machine.getBlockPos());
    }

    @Override
    public int getViewDistance() {
        return 32;
    }

    @Override
    public void render(SupervisionConsoleEntity machine, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (!machine.assembled()) return;
        Direction facing = machine.getBlockState().getValue(SupervisionConsoleBlock.FACING);
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        // Rotates about the block's horizontal center. SOUTH keeps the local axes; EAST (90) maps
        // local +z to +x and WEST (270) to -x, so the later +.36 z offset always moves toward the
        // facing side.
        pose.translate(.5, 0, .5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case NORTH -> 180F;
            case EAST -> 90F;
            case SOUTH -> 0F;
            case WEST -> 270F;
            default -> 0F;
        }));
        GraphLayout.Canvas logical = machine.canvas();
        // Moves the origin to the top-left of the screen area: x to the first column, y to the top
        // of the rows. The .34 and .14 insets act as margins.
        pose.translate(machine.firstColumn() - .34, machine.bottomRow() + logical.rows() - .14, .36);
        // A full-height canvas uses every row minus a small margin; otherwise 1.22 rows are held
        // back. For example, 4 rows give 3.72 or 2.78 blocks of height.
        float visibleRows = logical.fullHeight() ? logical.rows() - .28F : logical.rows() - 1.22F;
        // Maps canvas pixels to blocks: 5 columns over a 400-pixel width gives (5-.32)/400 ≈ .0117
        // per pixel. Y is negated because canvas y grows downward while world y grows upward.
        pose.scale((logical.columns() - .32F) / logical.width(), -visibleRows / logical.height(), 1F);
        CachedGraph graph = graph(machine, font);
        WorldGraphSurface.Frame frame = graph.frame();
        // Background and signal quads share the text-background buffer with FULL_BRIGHT light, so
        // the screen ignores the light argument and the world lighting.
        VertexConsumer fill = buffers.getBuffer(RenderType.textBackground());
        for (WorldGraphSurface.Rect rect : frame.background()) {
            int left = rect.x(), top = rect.y(), right = left + rect.width(), bottom = top + rect.height();
            fill.addVertex(pose.last(), left, bottom, 0).setColor(rect.color()).setLight(LightTexture.FULL_BRIGHT);
            fill.addVertex(pose.last(), right, bottom, 0).setColor(rect.color()).setLight(LightTexture.FULL_BRIGHT);
            fill.addVertex(pose.last(), right, top, 0).setColor(rect.color()).setLight(LightTexture.FULL_BRIGHT);
            fill.addVertex(pose.last(), left, top, 0).setColor(rect.color()).setLight(LightTexture.FULL_BRIGHT);
        }
        pose.pushPose();
        // Lifts the signals .006 off the background; after the pop, text goes .014 off it, so the
        // layers don't z-fight.
        pose.translate(0, 0, .006);
        if (machine.getLevel() != null) {
            // Passing partialTick lets signals move smoothly between ticks; the countdown text
            // uses whole game ticks only.
            GraphSignalPainter.draw((left, top, width, height, color) -> {
                fill.addVertex(pose.last(), left, top + height, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
                fill.addVertex(pose.last(), left + width, top + height, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
                fill.addVertex(pose.last(), left + width, top, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
                fill.addVertex(pose.last(), left, top, 0).setColor(color).setLight(LightTexture.FULL_BRIGHT);
            }, graph.signals(), machine.getLevel().getGameTime() + partialTick, logical);
        }
        pose.popPose();
        pose.translate(0, 0, .014);
        drawText(frame.glyphs(), font, pose, buffers);
        if (machine.getLevel() != null) {
            drawText(GraphInk.countdowns(font, graph.timedNodes(), machine.getLevel().getGameTime()), font, pose, buffers);
        }
        pose.popPose();
    }

    private static void drawText(List<WorldGraphSurface.Glyph> glyphs, Font font, PoseStack pose, MultiBufferSource buffers) {
        for (var glyph : glyphs) {
            // Each glyph gets its own push/pop, so its translate and scale don't build up onto the
            // next glyph.
            pose.pushPose();
            pose.translate(glyph.x(), glyph.y(), 0);
            pose.scale(glyph.scale(), glyph.scale(), 1);
            font.drawInBatch(glyph.text(), 0, 0, glyph.color(), false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
    }

    private CachedGraph graph(SupervisionConsoleEntity machine, Font font) {
        CachedGraph cached = cache.get(machine);
        NetworkView network = machine.view();
        Language language = Language.getInstance();
        // The network view and language are compared by identity, so a new instance forces a
        // rebuild even when its content is equal. The sector is compared with equals.
        if (cached != null && cached.network() == network && cached.sector().equals(machine.sector()) && cached.page() == machine.page() && cached.language() == language) return cached;
        GraphLayout.Page page = GraphLayout.page(network, machine.page());
        WorldGraphSurface surface = new WorldGraphSurface(page.canvas());
        var traces = GraphInk.draw(surface, font, machine.sector(), page, machine.isDisplay() ? "display_no_sector" : "no_sector");
        WorldGraphSurface.Frame frame = surface.finish();
        // The traces returned while drawing feed the signal planner, so the animated signals
        // follow the edges as they were drawn.
        CachedGraph next = new CachedGraph(network, machine.sector(), machine.page(), language, frame, GraphSignalPainter.plan(page, traces), GraphInk.timedNodes(page));
        cache.put(machine, next);
        return next;
    }
}
