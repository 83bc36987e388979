/*
 * Draws each block's 16 by 16 share of a luminous panel's LED text. Every block entity of a valid
 * panel looks up the whole structure each frame, then reads the text and scroll direction from the
 * controller at the panel origin. A cached LedText says which pixels are lit at the current game
 * time, using coordinates that span the whole panel. Each lit pixel becomes two quads in the
 * panel's plane, a dim halo and a bright core, at full brightness.
 */
package fr.calvotia.industrialfacilities.panel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.calvotia.industrialfacilities.panel.LedText;
import fr.calvotia.industrialfacilities.panel.PanelBasis;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelContent;
import fr.calvotia.industrialfacilities.panel.PanelStructure;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PanelRenderer implements BlockEntityRenderer<PanelBlockEntity> {
    private static final ResourceLocation PIXEL = PanelContent.id("textures/block/luminous_panel_led.png");
    /**
     * Shared by every panel this renderer draws and keyed by text; render clears it outright once
     * it exceeds 128 entries, so it holds at most 129.
     */
    private final Map<String, LedText> textCache = new LinkedHashMap<>();

    public PanelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PanelBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        PanelStructure group = PanelStructure.find(level, be.getBlockPos());
        // Blocks of invalid panels draw nothing, and so does every block while the controller's
        // text is empty.
        if (!group.valid()) {
            return;
        }
        PanelBlockEntity controller = group.controller(level);
        if (controller == null || controller.text().isEmpty()) {
            return;
        }
        if (textCache.size() > 128) {
            textCache.clear();
        }
        LedText text = textCache.computeIfAbsent(controller.text(), LedText::new);
        // group.row counts up from the bottom, so row is flipped to count down from the top like y
        // in the LED grid; in a 3-high panel the bottom block gets row 2.
        int col = group.column(be.getBlockPos()), row = group.height() - 1 - group.row(be.getBlockPos());
        pose.pushPose();
        // Moving to the block centre before rotating and back afterwards turns the unit cube about
        // its centre.
        pose.translate(0.5, 0.5, 0.5);
        PanelBasis basis = PanelBasis.of(be.getBlockState());
        // The basis directions become the matrix columns, mapping local X, Y and Z to right, up
        // and normal.
        Matrix3f matrix = new Matrix3f().setColumn(0, new Vector3f(basis.right().getStepX(),
                        basis.right().getStepY(), basis.right().getStepZ()))
                .setColumn(1, new Vector3f(basis.up().getStepX(), basis.up().getStepY(),
                        basis.up().getStepZ()))
                // Local +Z points along the panel's normal.
                .setColumn(2, new Vector3f(basis.normal().getStepX(), basis.normal().getStepY(),
                        basis.normal().getStepZ()));
        pose.mulPose(new Quaternionf().setFromNormalized(matrix));
        // Offset slightly along the normal to avoid Z-fighting with the panel face.
        pose.translate(-0.5, -0.5, basis.offset() + 0.0008);
        // Each LED quad spans the whole texture through UVs 0 to 1 and is tinted by vertex colour.
        VertexConsumer v = buffers.getBuffer(RenderType.entityTranslucent(PIXEL));
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Leave a two-LED dark margin around the outer edge of the whole panel.
                if (col == 0 && x < 2 || col == group.width() - 1 && x > 13
                        || row == 0 && y < 2 || row == group.height() - 1 && y > 13) {
                    continue;
                }
                // Coordinates are global across the panel: LED x=3 in column 2 is pixel 35, so
                // text runs on across block boundaries.
                if (!text.lit(col * 16 + x, row * 16 + y, group.height(),
                        level.getGameTime(), controller.toRight())) {
                    continue;
                }
                // Centre of the LED in block-face units, with y flipped because y counts down from
                // the top: x=0, y=0 gives 0.03125, 0.96875.
                float cx = (x + .5f) / 16f, cy = 1f - (y + .5f) / 16f;
                // Faint outer halo, then the bright LED core.
                quad(v, pose.last(), cx, cy, .029f, .0000f, 207, 235, 46, 55);
                // The core sits 0.00015 in front of the halo so it draws over it.
                quad(v, pose.last(), cx, cy, .0205f, .00015f, 238, 255, 61, 255);
            }
        }
        pose.popPose();
    }

    /**
     * Square of side 2 * radius centred on (x, y) at depth z, corners counter-clockwise from
     * bottom-left.
     */
    private static void quad(VertexConsumer v, PoseStack.Pose p, float x, float y, float radius,
                             float z, int r, int g, int b, int a) {
        vertex(v, p, x - radius, y - radius, z, 0, 1, r, g, b, a);
        vertex(v, p, x + radius, y - radius, z, 1, 1, r, g, b, a);
        vertex(v, p, x + radius, y + radius, z, 1, 0, r, g, b, a);
        vertex(v, p, x - radius, y + radius, z, 0, 0, r, g, b, a);
    }

    private static void vertex(VertexConsumer v, PoseStack.Pose p, float x, float y, float z,
                               float u, float vv, int r, int g, int b, int a) {
        // 0xF000F0 is the maximum packed block and sky light, so LEDs glow whatever the
        // surroundings; the normal is local +Z, out of the panel.
        v.addVertex(p.pose(), x, y, z).setColor(r, g, b, a).setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(p, 0, 0, 1);
    }

    @Override
    public int getViewDistance() {
        // Panels stay drawn up to 96 blocks away.
        return 96;
    }
}
