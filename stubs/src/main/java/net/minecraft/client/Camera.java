package net.minecraft.client;

// Stand-in for Minecraft's Camera, written for this project from the way the mod calls it.

import net.minecraft.world.phys.Vec3;

/** Where the world is seen from; the stand-in draws no world. */
public class Camera {
    /**
     * Always the origin in this stub; Minecraft's gives the camera's current position.
     */
    public Vec3 getPosition() { return Vec3.ZERO; }
}
