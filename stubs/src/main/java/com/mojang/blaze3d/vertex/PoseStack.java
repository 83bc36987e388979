package com.mojang.blaze3d.vertex;

// Stand-in for blaze3d's PoseStack, written for this project from the way the mod calls it.

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of pose (position) and normal matrices, over JOML. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    public Pose last() { return poses.getLast(); }
    public void pushPose() { poses.addLast(last().copy()); }
    public void popPose() { poses.removeLast(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        // Normals scale by the inverse; a uniform scale only flips them when negative.
        if (x == y && y == z) {
            if (x < 0) pose.normal.scale(-1);
        } else {
            // Blaze3d also multiplies these factors by the inverse cube root of their product to
            // keep normal lengths; this stub does not, so scale(2, 1, 1) gives (0.5, 1, 1) here.
            pose.normal.scale(1 / x, 1 / y, 1 / z);
        }
    }

    public void mulPose(Quaternionf rotation) {
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        last().pose.mul(matrix);
        last().normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
