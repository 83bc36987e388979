/*
 * Draws the iris door as eight blades turning about hinges on a circle around the opening, and
 * draws nothing once progress reaches 1. Each blade is a triangle in blade-local (right, up)
 * coordinates. Blade.point rotates these into opening-local x and y, a mid depth that slopes with
 * up, and UVs. renderBlade splits the triangle into a bright inner face and three darker rim
 * bands, clips each to the opening widened by 1/16, and draws front and back surfaces plus three
 * edge strips. All geometry ends in quad, which lights each vertex through IndustrialDoorLighting
 * and tints it grey.
 */
package fr.calvotia.industrialfacilities.door.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.calvotia.industrialfacilities.door.IndustrialIrisDoorMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;

@SuppressWarnings("removal")
final class IndustrialIrisDoorRenderer {
    /**
     * Eight blades, spaced pi/4 apart in render.
     */
    private static final int PETALS = 8;
    private static final float OPENING_BEVEL_WIDTH = 0.075F;
    private static final float OUTLINE_WIDTH = 2F / 64F;
    /**
     * Rim bands are tinted 205 out of 255, while inner faces use 255 and edge strips use 174.
     */
    private static final int OUTLINE_SHADE = 205;
    private static final float TIP_RATIO = 0.39F;
    private static final float BLADE_RISE = 0.05F;
    /**
     * This is 11/128 of a block each way from mid depth, while the rim's EDGE_HALF_THICKNESS is
     * 7/128, so blades thin toward their edges.
     */
    private static final float HALF_THICKNESS = 0.0859375F;
    private static final float EDGE_HALF_THICKNESS = 0.0546875F;

    private record Point(float x, float y, float depth, float u, float v, float halfThickness) {
        /**
         * Interpolates every field, thickness included, so clipped points keep their depth, UV and
         * thickness.
         */
        Point mix(Point other, float amount) {
            return new Point(x + (other.x - x) * amount, y + (other.y - y) * amount,
                    depth + (other.depth - depth) * amount, u + (other.u - u) * amount,
                    v + (other.v - v) * amount,
                    halfThickness + (other.halfThickness - halfThickness) * amount);
        }

        Point uv(float newU, float newV) {
            return new Point(x, y, depth, newU, newV, halfThickness);
        }

        Point atRim() {
            return new Point(x, y, depth, u, v, EDGE_HALF_THICKNESS);
        }

        float distance(Point other) {
            return (float) Math.hypot(other.x - x, other.y - y);
        }

        float coordinate(boolean horizontal) {
            return horizontal ? x : y;
        }

        float surface(int side) {
            // side 1 selects the front surface and -1 the back, each halfThickness from the
            // mid depth.
            return depth + side * halfThickness;
        }

        /**
         * x and y gain one block when turned into vertex positions.
         */
        float[] at(int side) {
            return new float[]{x + 1F, y + 1F, surface(side)};
        }
    }

    private record Blade(float hingeX, float hingeY, int size, float cos, float sin, float depth) {
        Point point(float right, float up) {
            // Adding size means up = -size maps to a point along the rotated right axis through
            // the hinge, so with right 0 it is the hinge itself.
            float anteroposterior = up + size;
            // Depth rises by BLADE_RISE over one blade length of up, measured from archOffset. For
            // size 4 that offset is -1.22, so up -4 sits 0.03475 below the blade's depth.
            float archOffset = size * -0.61F / 2F;
            // UVs advance half a texture unit per block of right and up.
            return new Point(hingeX + cos * right - sin * anteroposterior,
                    hingeY + sin * right + cos * anteroposterior,
                    depth + BLADE_RISE * (up - archOffset) / size,
                    right / 2F, -up / 2F, HALF_THICKNESS);
        }
    }

    static void render(PoseStack pose, VertexConsumer steel, int size, float progress,
                       IndustrialDoorLighting light) {
        if (progress >= 1F) return;
        var rotation = IndustrialIrisDoorMotion.pivot(progress);
        for (var index = 0; index < PETALS; index++) {
            double angle = index * Math.PI / 4D;
            double cos = Math.cos(angle), sin = Math.sin(angle);
            // Hinges lie on a circle of radius size around the opening centre; blade 0 hinges at
            // (size/2, -size/2).
            float hingeX = (float) (size * (0.5F + sin));
            float hingeY = (float) (size * (0.5F - cos));
            // Blades are staggered by 0.00025 in depth, from 0.499125 to 0.500875, so overlapping
            // blades never share a plane.
            float depth = 0.5F + (index - 3.5F) * 0.00025F;
            // Rotate the blade's direction by the pivot angle.
            var blade = new Blade(hingeX, hingeY, size,
                    (float) (cos * rotation.cos() + sin * rotation.sin()),
                    (float) (sin * rotation.cos() - cos * rotation.sin()), depth);
            renderBlade(pose, steel, light, size, blade);
        }
    }

    private static void renderBlade(PoseStack pose, VertexConsumer steel,
                                    IndustrialDoorLighting light, int size, Blade blade) {
        // For size 4 the corners are: outer (0, -4) on the hinge, diagonal tip (5.56, -4) and
        // hinge corner (0, 1.56). The edge between the last two runs at 45 degrees.
        float minimumUp = -size;
        float hingeUp = TIP_RATIO * size;
        float angledLength = hingeUp - minimumUp;

        var outerCorner = blade.point(0F, minimumUp).atRim();
        var diagonalTip = blade.point(angledLength, minimumUp).atRim();
        var hingeCorner = blade.point(0F, hingeUp).atRim();
        // Offsetting a 45-degree edge inward by OUTLINE_WIDTH shifts it along one axis by that
        // width times the square root of 2.
        float bevel = OUTLINE_WIDTH * (float) Math.sqrt(2D);
        var innerOuter = blade.point(OPENING_BEVEL_WIDTH, minimumUp + OUTLINE_WIDTH);
        var innerDiagonal = blade.point(angledLength - OUTLINE_WIDTH - bevel,
                minimumUp + OUTLINE_WIDTH);
        var innerHinge = blade.point(OPENING_BEVEL_WIDTH, hingeUp - OPENING_BEVEL_WIDTH - bevel);

        // Each rim band is the quad between an outer edge and the matching inner edge.
        faces(pose, steel, light, clip(List.of(innerOuter, innerDiagonal, innerHinge), size), 255);
        faces(pose, steel, light, clip(List.of(outerCorner, diagonalTip, innerDiagonal, innerOuter), size),
                OUTLINE_SHADE);
        faces(pose, steel, light, clip(List.of(diagonalTip, hingeCorner, innerHinge, innerDiagonal), size),
                OUTLINE_SHADE);
        faces(pose, steel, light, clip(List.of(hingeCorner, outerCorner, innerOuter, innerHinge), size),
                OUTLINE_SHADE);

        side(pose, steel, light, size, outerCorner, diagonalTip);
        side(pose, steel, light, size, diagonalTip, hingeCorner);
        side(pose, steel, light, size, hingeCorner, outerCorner);
    }

    private static java.util.List<Point> clip(java.util.List<Point> input, int size) {
        // Clips the polygon to the opening, extended by a sixteenth of a block on each side.
        float boundary = 1F / 16F;
        // One Sutherland-Hodgman pass for each side of the widened square.
        input = clipEdge(input, true, -boundary, true);
        input = clipEdge(input, true, size + boundary, false);
        input = clipEdge(input, false, -boundary, true);
        return clipEdge(input, false, size + boundary, false);
    }

    private static java.util.List<Point> clipEdge(java.util.List<Point> input, boolean horizontal,
                                                  float boundary, boolean keepGreater) {
        // A polygon that is already empty stays empty through the later passes.
        if (input.isEmpty()) return input;
        var output = new ArrayList<Point>();
        var previous = input.getLast();
        for (var current : input) {
            float a = previous.coordinate(horizontal), b = current.coordinate(horizontal);
            var previousInside = keepGreater ? a >= boundary : a <= boundary;
            var currentInside = keepGreater ? b >= boundary : b <= boundary;
            if (previousInside != currentInside)
                output.add(previous.mix(current, (boundary - a) / (b - a)));
            if (currentInside) output.add(current);
            previous = current;
        }
        return output;
    }

    private static void faces(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light,
                              java.util.List<Point> polygon, int rgb) {
        if (polygon.size() < 3) return;
        var origin = polygon.getFirst();
        // Fans triangles from the first vertex and skips near-zero-area ones, which also keeps the
        // normal in triangle above zero length.
        for (var index = 1; index + 1 < polygon.size(); index++) {
            var b = polygon.get(index);
            var c = polygon.get(index + 1);
            float normalZ = (b.x - origin.x) * (c.y - origin.y) - (b.y - origin.y) * (c.x - origin.x);
            if (Math.abs(normalZ) < 1e-6F) continue;
            // The back copy swaps b and c, so its winding and normal face the other way.
            triangle(pose, out, light, rgb, origin, b, c, 1);
            triangle(pose, out, light, rgb, origin, c, b, -1);
        }
    }

    private static void triangle(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light,
                                 int rgb, Point a, Point b, Point c, int side) {
        float bx = b.x - a.x, by = b.y - a.y, bz = b.surface(side) - a.surface(side);
        float cx = c.x - a.x, cy = c.y - a.y, cz = c.surface(side) - a.surface(side);
        float nx = by * cz - bz * cy, ny = bz * cx - bx * cz, nz = bx * cy - by * cx;
        float inverseLength = 1F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Passing c twice makes the quad a triangle.
        quad(pose, out, light, rgb, nx * inverseLength, ny * inverseLength, nz * inverseLength,
                a, b, c, c, side, side, side, side);
    }

    private static void side(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light,
                             int size, Point outer, Point hinge) {
        float width = outer.distance(hinge);
        if (width < 1e-4F) return;
        // Carry raw UV along the long blade edge; the texture repeats across that length.
        float v0 = 0F, v1 = 1F, boundary = 1F / 16F;
        float min = -boundary, max = size + boundary;
        for (boolean horizontal : new boolean[]{true, false}) {
            float start = outer.coordinate(horizontal);
            float delta = hinge.coordinate(horizontal) - start;
            // An edge parallel to this axis is either wholly outside, which ends the strip, or not
            // limited by this axis at all.
            if (Math.abs(delta) < 1e-6F) {
                if (start < min || start > max) return;
                continue;
            }
            float first = (min - start) / delta, second = (max - start) / delta;
            v0 = Math.max(v0, Math.min(first, second));
            v1 = Math.min(v1, Math.max(first, second));
        }
        if (v0 >= v1) return;
        var start = outer.mix(hinge, v0);
        var end = outer.mix(hinge, v1);
        // In-plane unit normal, found by turning the edge direction a quarter turn.
        float nx = (hinge.y - outer.y) / width, ny = (outer.x - hinge.x) / width;
        // u is the distance along the edge, so v0 0.25 on a width-2 edge gives u 0.5. The vertices
        // span from the back surface (-1) to the front surface (1).
        quad(pose, out, light, 174, nx, ny, 0F,
                start.uv(v0 * width, 0F), end.uv(v1 * width, 0F),
                end.uv(v1 * width, 0.25F), start.uv(v0 * width, 0.25F), -1, -1, 1, 1);
    }

    private static void quad(PoseStack pose, VertexConsumer out, IndustrialDoorLighting light, int rgb,
                             float nx, float ny, float nz,
                             Point a, Point b, Point c, Point d,
                             int za, int zb, int zc, int zd) {
        // Each vertex takes its own surface, so one quad can reach from the back surface to the
        // front.
        var ps = new float[][]{a.at(za), b.at(zb), c.at(zc), d.at(zd)};
        var uv = new Point[]{a, b, c, d};
        var lightAtFace = light.face(ps, nx, ny, nz);
        for (var vertex = 0; vertex < ps.length; vertex++) {
            var p = ps[vertex];
            out.addVertex(pose.last(), p[0], p[1], p[2]).setColor(rgb, rgb, rgb, 255)
                    .setUv(uv[vertex].u, uv[vertex].v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light.vertex(p, nz, lightAtFace))
                    .setNormal(pose.last(), nx, ny, nz);
        }
    }

    private IndustrialIrisDoorRenderer() {
    }
}
