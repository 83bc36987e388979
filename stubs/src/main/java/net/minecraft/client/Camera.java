package net.minecraft.client;

// Stand-in for Minecraft's Camera, written for this project from the way the mod calls it.

import net.minecraft.world.phys.Vec3;

/** Where the world is seen from. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() { return position; }

    public void setPosition(Vec3 position) { this.position = position; }
}
