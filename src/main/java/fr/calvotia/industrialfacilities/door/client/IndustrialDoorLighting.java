/*
 * Reads packed block and sky light for door geometry given in opening-local coordinates. In those
 * coordinates x runs along right, y along up and z along facing, and the origin block spans 0 to 1
 * on each axis. face samples one value per quad at its nudged centre. For panel instances only,
 * vertex replaces that value per vertex with a bilinear blend of four cells on the panel's outer
 * side. Every lookup goes through sample, which reads each block position from the level at most
 * once per instance.
 */
package fr.calvotia.industrialfacilities.door.client;

import fr.calvotia.industrialfacilities.door.IndustrialDoorPlane;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Samples world light for door geometry given in opening-local coordinates, caching one value
 * per block position.
 */
@SuppressWarnings("removal")
public final class IndustrialDoorLighting {
    private static final double EPSILON = 0.001;

    private final Level level;
    private final BlockPos origin;
    private final Direction facing;
    private final Direction right;
    private final Direction up;
    private final boolean panel;
    private final Map<BlockPos, Integer> samples = new HashMap<>();

    IndustrialDoorLighting(Level level, BlockPos origin, IndustrialDoorPlane plane, boolean panel) {
        this(level, origin, plane.facing(), plane.across(), plane.up(), panel);
    }

    IndustrialDoorLighting(Level level, BlockPos origin, Direction facing, Direction right,
                           Direction up, boolean panel) {
        this.level = level;
        this.origin = origin;
        this.facing = facing;
        this.right = right;
        this.up = up;
        this.panel = panel;
    }

    public int face(float[][] points, float nx, float ny, float nz) {
        // Samples at the face centre, nudged along its normal; panel faces sample just outside
        // the panel's block layer.
        var x = 0.0;
        var y = 0.0;
        var z = 0.0;
        for (var p : points) {
            // Dividing by four gives the centre of a four-corner quad.
            x += p[0] / 4.0; y += p[1] / 4.0; z += p[2] / 4.0;
        }
        x += nx * EPSILON; y += ny * EPSILON; z += nz * EPSILON;
        if (panel)
            z = nz > 0F ? Math.max(z, 1.001) : nz < 0F ? Math.min(z, -EPSILON) : z;
        return sample(x, y, z);
    }

    public int vertex(float[] point, float nz, int faceLight) {
        // Edge faces and non-panel geometry keep the single face value.
        if (!panel || nz == 0F)
            return faceLight;
        // Bilinearly blends the four nearest cell samples so panel faces shade smoothly.
        var x = point[0] - 0.5;
        var y = point[1] - 0.5;
        var x0 = (int) Math.floor(x);
        var y0 = (int) Math.floor(y);
        var tx = x - x0;
        var ty = y - y0;
        var block = 0.0;
        var sky = 0.0;
        for (var ix = 0; ix < 2; ix++) {
            for (var iy = 0; iy < 2; iy++) {
                var weight = (ix == 0 ? 1.0 - tx : tx) * (iy == 0 ? 1.0 - ty : ty);
                var z = nz > 0F ? 1.001 : -EPSILON;
                var packed = sample(x0 + ix + 0.5, y0 + iy + 0.5, z);
                block += LightTexture.block(packed) * weight;
                sky += LightTexture.sky(packed) * weight;
            }
        }
        // The block and sky channels are blended separately, then rounded and repacked.
        return LightTexture.pack((int) Math.round(block), (int) Math.round(sky));
    }

    private int sample(double x, double y, double z) {
        // Example: with right pointing east, x 1.5 maps to origin x + 1.5, which lies inside the
        // next block east.
        var position = BlockPos.containing(
                origin.getX() + 0.5 + right.getStepX() * (x - 0.5)
                        + up.getStepX() * (y - 0.5) + facing.getStepX() * (z - 0.5),
                origin.getY() + 0.5 + right.getStepY() * (x - 0.5)
                        + up.getStepY() * (y - 0.5) + facing.getStepY() * (z - 0.5),
                origin.getZ() + 0.5 + right.getStepZ() * (x - 0.5)
                        + up.getStepZ() * (y - 0.5) + facing.getStepZ() * (z - 0.5));
        return samples.computeIfAbsent(position, p -> LevelRenderer.getLightColor(level, p));
    }
}
