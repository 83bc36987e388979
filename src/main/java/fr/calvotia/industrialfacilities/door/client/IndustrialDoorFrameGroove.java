/*
 * Gives each frame cell next to the opening a Section, then draws that cell's inner frame face as
 * textured quads in unit-cell coordinates. section returns a face code, the cell's index along
 * that face, the face length and whether the face is grooved. render then emits either one flat
 * quad or a recessed channel between a style-dependent back and front depth. The channel has
 * 45-degree bevels, side walls, and end caps on the first and last cells. point turns a position
 * along the face, a depth and an inset against the face normal (nx, ny) into cell coordinates for
 * IndustrialDoorRenderer.textured.
 */
package fr.calvotia.industrialfacilities.door.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorPlane;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;
import fr.calvotia.industrialfacilities.door.IndustrialJawDoorMotion;

import net.minecraft.core.BlockPos;

/**
 * Groove face on the inside of the door frame. The grid cell, not a viewing direction,
 * decides its section.
 */
@SuppressWarnings("removal")
final class IndustrialDoorFrameGroove {
    /**
     * Depth of the channel, measured inward from the frame face.
     */
    static final float DEPTH = 1 / 16F;
    static final float PANEL_BACK = 6 / 16F;
    static final float PANEL_FRONT = 10 / 16F;

    private static final float BEVEL = 2 / 64F;
    private static final float HALF_TEXEL = 1 / 64F;
    /**
     * Normalises a bevel normal whose in-plane and depth parts are both one, which gives a
     * 45-degree slope.
     */
    private static final float DIAGONAL_NORMAL = (float) Math.sqrt(0.5F);

    /**
     * face is 1, 2, 4 or 8 for the four frame sides; index runs from 0 to length - 1 along that
     * side.
     */
    record Section(int face, int index, int length, boolean grooved) {
    }

    static Section section(IndustrialDoorEntity door, BlockPos pos, IndustrialDoorPlane plane) {
        var column = plane.column(door.doorOrigin(), pos);
        var row = plane.row(door.doorOrigin(), pos);
        // Interior opening size, excluding the one-cell frame ring on each side.
        var width = door.size - 2;
        var height = door.height() - 2;
        // Sideways JAW layouts groove only the jambs, other JAW layouts groove only the row faces,
        // and every other style grooves all four sides.
        var taperedJambs = door.style() == IndustrialDoorStyle.JAW
                && IndustrialJawDoorMotion.layout(door, plane).sideways();
        var groovedJambs = (door.style() != IndustrialDoorStyle.JAW) || taperedJambs;
        if (column >= 1 && column <= width) {
            if (row == 0) return new Section(1, column - 1, width, !taperedJambs);
            // Here the index counts from the opposite end: with width 3, column 1 gets index 2.
            if (row == height + 1) return new Section(4, width - column, width, !taperedJambs);
        }
        if (row >= 1 && row <= height) {
            // This index is reversed as well: with height 4, row 1 gets index 3 and row 4 gets
            // index 0.
            if (column == 0) return new Section(2, height - row, height, groovedJambs);
            if (column == width + 1) return new Section(8, row - 1, height, groovedJambs);
        }
        // Corner cells and interior cells get no section.
        return null;
    }

    static void render(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light, int lightAtMouth,
                       IndustrialDoorStyle style, Section section, float nx, float ny) {
        if (!section.grooved()) {
            flat(pose, out, light, lightAtMouth, nx, ny, 0F, 1F, 0F);
            return;
        }
        // The channel is centred in the depth; for example, JAW gives back 0.3125 and front
        // 0.6875.
        var back = style == IndustrialDoorStyle.IRIS ? 6 / 16F
                : style == IndustrialDoorStyle.JAW ? 5 / 16F : 11 / 32F;
        var front = 1F - back;
        // Each outer strip stops one BEVEL short of the channel, at 0.28125 and 0.71875 for JAW,
        // and edge fills those gaps.
        flat(pose, out, light, lightAtMouth, nx, ny, 0F, back - BEVEL, 0F);
        flat(pose, out, light, lightAtMouth, nx, ny, back, front, DEPTH);
        flat(pose, out, light, lightAtMouth, nx, ny, front + BEVEL, 1F, 0F);
        edge(pose, out, light, lightAtMouth, nx, ny, back, false);
        edge(pose, out, light, lightAtMouth, nx, ny, front, true);

        // A section only one cell long gets both caps.
        if (section.index() == 0)
            cap(pose, out, light, lightAtMouth, nx, ny, 0F, back, front);
        if (section.index() == section.length() - 1)
            cap(pose, out, light, lightAtMouth, nx, ny, 1F, back, front);
    }

    private static void edge(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light, int packedLight,
                             float nx, float ny, float z, boolean panelSide) {
        // The back edge faces +z into the channel and the panel-side edge faces -z.
        var nz = panelSide ? -1F : 1F;
        var outerZ = z - nz * BEVEL;
        // The texture samples the border coloured pixel in its centre; map it to the physical face.
        var beveledV = z - nz * HALF_TEXEL;
        // The bevel runs from the face at outerZ down to inset BEVEL at z. With DEPTH 1/16 and
        // BEVEL 1/32, it covers half the channel depth and the wall below covers the other half.
        var beveled = panelSide ? strip(nx, ny, outerZ, 0F, z, BEVEL) : strip(nx, ny, z, BEVEL, outerZ, 0F);
        IndustrialDoorRenderer.textured(pose, out, beveled, constantDepthUv(beveledV), light,
                nx * DIAGONAL_NORMAL, ny * DIAGONAL_NORMAL, nz * DIAGONAL_NORMAL, packedLight);

        var wallEdgeZ = z;
        var wallAdjacentZ = z + nz * HALF_TEXEL;
        var wall = strip(nx, ny, wallEdgeZ, panelSide ? BEVEL : DEPTH, wallEdgeZ,
                panelSide ? DEPTH : BEVEL);
        IndustrialDoorRenderer.textured(pose, out, wall, constantDepthUv(wallAdjacentZ), light,
                0F, 0F, nz, packedLight);
    }

    private static void flat(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light, int packedLight,
                             float nx, float ny, float back, float front, float inset) {
        // v follows depth, so the texture row sampled matches the z position of the strip.
        var points = strip(nx, ny, front, inset, back, inset);
        var uv = new float[][]{{0F, front}, {1F, front}, {1F, back}, {0F, back}};
        IndustrialDoorRenderer.textured(pose, out, points, uv, light, nx, ny, 0F, packedLight);
    }

    private static void cap(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light, int packedLight,
                            float nx, float ny, float u, float back, float front) {
        var points = new float[][]{
                point(nx, ny, u, back, 0F),
                point(nx, ny, u, front, 0F),
                point(nx, ny, u, front, DEPTH),
                point(nx, ny, u, back, DEPTH)
        };
        var uv = new float[][]{{u, back}, {u, front}, {u, front}, {u, back}};
        // The cap normal lies along the face, with its sign chosen by which end u names.
        var normalAxisX = u == 0F ? -1F : 1F;
        var normalAxisY = -normalAxisX * nx;
        IndustrialDoorRenderer.textured(pose, out, points, uv, light, normalAxisX * ny, normalAxisY, 0F, packedLight);

        var backInner = point(nx, ny, u, back, BEVEL);
        var frontInner = point(nx, ny, u, front, BEVEL);
        // Repeating backInner turns the quad into a triangle that closes the corner between the
        // bevel and the cap.
        var beveledBack = new float[][]{
                point(nx, ny, u, back - BEVEL, 0F),
                points[0],
                backInner,
                backInner
        };
        var beveledFront = new float[][]{
                points[1],
                point(nx, ny, u, front + BEVEL, 0F),
                frontInner,
                frontInner
        };
        // All four vertices share one UV, so the triangle takes a single texel colour sampled half
        // a texel before back.
        var backOffset = back - HALF_TEXEL;
        IndustrialDoorRenderer.textured(pose, out, beveledBack, new float[][]{
                {u, backOffset}, {u, backOffset}, {u, backOffset}, {u, backOffset}
        }, light, normalAxisX * ny, normalAxisY, 0F, packedLight);
        var frontOffset = front + HALF_TEXEL;
        IndustrialDoorRenderer.textured(pose, out, beveledFront, new float[][]{
                {u, frontOffset}, {u, frontOffset}, {u, frontOffset}, {u, frontOffset}
        }, light, normalAxisX * ny, normalAxisY, 0F, packedLight);
    }

    private static float[][] strip(float nx, float ny, float front, float frontInset,
                                   float back, float backInset) {
        // Corners run u from 0 to 1 at front, then back again at back, each depth with its own
        // inset.
        return new float[][]{
                point(nx, ny, 0F, front, frontInset),
                point(nx, ny, 1F, front, frontInset),
                point(nx, ny, 1F, back, backInset),
                point(nx, ny, 0F, back, backInset)
        };
    }

    private static float[][] constantDepthUv(float v) {
        return new float[][]{{0F, v}, {1F, v}, {1F, v}, {0F, v}};
    }

    private static float[] point(float nx, float ny, float u, float z, float inset) {
        // Maps u along the frame face, then insets the point against the face normal.
        var x = ny > 0F ? u : ny < 0F ? 1F - u : nx < 0F ? 0F : 1F;
        var y = ny > 0F ? 1F : ny < 0F ? 0F : nx < 0F ? u : 1F - u;
        return new float[]{x - nx * inset, y - ny * inset, z};
    }

    private IndustrialDoorFrameGroove() {
    }
}
