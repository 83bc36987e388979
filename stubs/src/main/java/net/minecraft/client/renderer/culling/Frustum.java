package net.minecraft.client.renderer.culling;

// Stand-in for Minecraft's Frustum, written for this project from the way the mod calls it.

import net.minecraft.world.phys.AABB;

/** The visible volume; the stand-in sees everything. */
public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
