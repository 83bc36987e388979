/*
 * Draws a jaw door whose teeth come from IndustrialJawDoorMotion.Layout. Each tooth gets fixed
 * guide boxes on the frame and a panel slid by layout.offset for the given progress. render draws
 * the guides first. Then, unless progress has reached 1, it draws a metal pass into the shared
 * surfaces buffer and a hazard-stripe pass into a cutout buffer for the hazard texture. Panel
 * faces are clipped to the opening plus a 1/16 margin, and texture V follows each panel's local
 * height, so the pattern moves with the panel.
 */
package fr.calvotia.industrialfacilities.door.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.calvotia.industrialfacilities.door.IndustrialJawDoorMotion;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class IndustrialJawDoorRenderer {
    // Front and back face planes of the panels.
    private static final float FRONT = 0.65625f;
    /**
     * Both planes sit 5/32 from the block centre, so each panel is 5/16 thick; the guide slots
     * start 0.018 beyond them.
     */
    private static final float BACK = 0.34375f;
    private static final float STRIPE_HEIGHT = 1.5f / 16f;
    private static final float EDGE_UV = 0.25f / 16f;
    private static final float GUIDE_BASE_UV = 14.75f / 16f;

    static void render(
        PoseStack pose,
        MultiBufferSource bufferSource,
        VertexConsumer surfaces,
        IndustrialJawDoorMotion.Layout layout,
        float progress,
        IndustrialDoorLighting lighting,
        ResourceLocation hazardTexture
    ) {
        renderGuides(pose, surfaces, lighting, layout);
        // A fully open door shows only its guides.
        if (progress >= 1f) return;
        renderPanels(pose, surfaces, lighting, layout, progress, false);
        renderPanels(pose, bufferSource.getBuffer(RenderType.entityCutout(hazardTexture)), lighting, layout, progress, true);
    }

    private static void renderGuides(
        PoseStack pose,
        VertexConsumer surfaces,
        IndustrialDoorLighting lighting,
        IndustrialJawDoorMotion.Layout layout
    ) {
        for (var index = 0; index < layout.toothCount(); index++) {
            float left = 1f + (float) layout.start(index);
            float right = 1f + (float) layout.start(index + 1);
            float centerX = (left + right) * 0.5f;
            // Guides cover 56% of the tooth width, and the inner step narrows that to 62%.
            float halfX = (right - left) * 0.28f;
            boolean top = layout.opensPositive(index);
            // Guides sit at y = travel + 1 for teeth that open positive and at y = 1 otherwise.
            // The closed and opened planes step 0.09 and 0.23 into the opening, and min/max keeps
            // the box corners ordered for either direction.
            float facing = top ? layout.travel() + 1 : 1f;
            float closedPlane = facing + (top ? -0.09f : 0.09f);
            float openedPlane = facing + (top ? -0.23f : 0.23f);
            for (boolean frontSlot : new boolean[] {true, false}) {
                float z0 = frontSlot ? 0.67425f : 0.15f;
                float z1 = frontSlot ? 0.85f : 0.32575f;
                IndustrialDoorRenderer.box(pose, surfaces, centerX - halfX, Math.min(facing, closedPlane), z0, centerX + halfX, Math.max(facing, closedPlane), z1, GUIDE_BASE_UV, EDGE_UV, lighting);
                IndustrialDoorRenderer.box(pose, surfaces, centerX - halfX * 0.62f, Math.min(closedPlane, openedPlane), z0 + 0.018f, centerX + halfX * 0.62f, Math.max(closedPlane, openedPlane), z1 - 0.018f, EDGE_UV, EDGE_UV, lighting);
            }
        }
    }

    private static void renderPanels(
        PoseStack pose,
        VertexConsumer destination,
        IndustrialDoorLighting lighting,
        IndustrialJawDoorMotion.Layout layout,
        float progress,
        boolean hazardPass
    ) {
        var doorHeight = layout.travel();
        for (var index = 0; index < layout.toothCount(); index++) {
            float left = 1f + (float) layout.start(index);
            float right = 1f + (float) layout.start(index + 1);
            boolean top = layout.opensPositive(index);
            float offset = (float) layout.offset(index, progress);
            // The stripe covers STRIPE_HEIGHT at local 0 for teeth that open positive, or at the
            // far end otherwise, and the metal covers the rest, so the two passes never overlap.
            if (hazardPass) {
                float stripeStart = top ? 0f : doorHeight - STRIPE_HEIGHT;
                float stripeEnd = top ? STRIPE_HEIGHT : doorHeight;
                surfaces(pose, destination, lighting, doorHeight, left, right, stripeStart, stripeEnd, offset, true);
            } else {
                float metalStart = top ? STRIPE_HEIGHT : 0f;
                float metalEnd = top ? doorHeight : doorHeight - STRIPE_HEIGHT;
                surfaces(pose, destination, lighting, doorHeight, left, right, metalStart, metalEnd, offset, false);
                // Depth faces are emitted only in the metal pass, so sides and caps are drawn
                // once, over the whole panel from offset to doorHeight + offset.
                depthFaces(pose, destination, lighting, doorHeight, left, right, offset, doorHeight + offset, top);
            }
        }
    }

    private static void surfaces(
        PoseStack pose,
        VertexConsumer destination,
        IndustrialDoorLighting lighting,
        int doorHeight,
        float left,
        float right,
        float localStart,
        float localEnd,
        float offset,
        boolean hazardPass
    ) {
        float overlap = 0.0625f;
        // A panel slid wholly outside the opening plus its 1/16 margin draws nothing.
        float visibleStart = Math.max(-overlap, localStart + offset);
        float visibleEnd = Math.min(doorHeight + overlap, localEnd + offset);
        if (visibleStart >= visibleEnd) return;
        // Hazard V runs from 1 at localStart to 0 one stripe higher: with localStart 0 and offset
        // -0.1, visibleStart clips to -0.0625 and bottomV = 1 - 0.0375/0.09375 = 0.6. Metal V
        // falls by 0.5 per block of local height.
        float topV = hazardPass
            ? 1f - ((visibleEnd - offset) - localStart) / STRIPE_HEIGHT
            : -(visibleEnd - offset) * 0.5f;
        float bottomV = hazardPass
            ? 1f - ((visibleStart - offset) - localStart) / STRIPE_HEIGHT
            : -(visibleStart - offset) * 0.5f;
        float y0 = 1f + visibleStart;
        float y1 = 1f + visibleEnd;
        IndustrialDoorRenderer.panelQuad(pose, destination, new float[][] {
            {left, y0, FRONT}, {right, y0, FRONT}, {right, y1, FRONT}, {left, y1, FRONT}
        }, 0f, topV, 1f, bottomV, lighting, 0f, 0f, 1f);
        // The back face lists its vertices right to left with a -z normal, so it faces the other
        // way.
        IndustrialDoorRenderer.panelQuad(pose, destination, new float[][] {
            {right, y0, BACK}, {left, y0, BACK}, {left, y1, BACK}, {right, y1, BACK}
        }, 0f, topV, 1f, bottomV, lighting, 0f, 0f, -1f);
    }

    private static void depthFaces(
        PoseStack pose,
        VertexConsumer destination,
        IndustrialDoorLighting lighting,
        int doorHeight,
        float left,
        float right,
        float localStart,
        float localEnd,
        boolean top
    ) {
        float overlap = 0.0625f;
        float y0 = 1f + Math.max(-overlap, localStart);
        float y1 = 1f + Math.min(doorHeight + overlap, localEnd);
        if (y0 >= y1) return;
        edge(pose, destination, lighting, new float[][] {
            {left, y0, BACK}, {left, y0, FRONT}, {left, y1, FRONT}, {left, y1, BACK}
        }, -1f, 0f);
        edge(pose, destination, lighting, new float[][] {
            {right, y0, FRONT}, {right, y0, BACK}, {right, y1, BACK}, {right, y1, FRONT}
        }, 1f, 0f);
        // Only one end is capped: the local-0 end, facing down, for teeth that open positive, and
        // the far end, facing up, otherwise. The cap is drawn only while that end lies inside the
        // margin.
        if (top && localStart > -overlap) {
            edge(pose, destination, lighting, new float[][] {
                {left, y0, BACK}, {right, y0, BACK}, {right, y0, FRONT}, {left, y0, FRONT}
            }, 0f, -1f);
        } else if (!top && localEnd < doorHeight + overlap) {
            edge(pose, destination, lighting, new float[][] {
                {left, y1, FRONT}, {right, y1, FRONT}, {right, y1, BACK}, {left, y1, BACK}
            }, 0f, 1f);
        }
    }

    private static void edge(
        PoseStack pose,
        VertexConsumer destination,
        IndustrialDoorLighting lighting,
        float[][] vertices,
        float normalX,
        float normalY
    ) {
        // Every UV is EDGE_UV, so the whole face samples one texture point.
        IndustrialDoorRenderer.panelQuad(pose, destination, vertices, EDGE_UV, EDGE_UV, EDGE_UV, EDGE_UV, lighting, normalX, normalY, 0f);
    }

    private IndustrialJawDoorRenderer() {}
}
