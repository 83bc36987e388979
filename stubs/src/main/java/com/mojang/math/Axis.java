// Stand-in for Minecraft's Axis (com.mojang.math), written for this project from the way the mod calls it.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis (positive or negative X, Y, Z) giving JOML quaternions. */
@FunctionalInterface
public interface Axis {
    /**
     * Only these four axes exist here, whereas Minecraft's Axis also has XN and ZN.
     */
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YN = radians -> new Quaternionf().rotationY(-radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
