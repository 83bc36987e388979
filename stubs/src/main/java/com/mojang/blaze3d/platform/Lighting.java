/*
 * Both methods are empty; blaze3d's set the shader light directions.
 */
package com.mojang.blaze3d.platform;

// Stand-in for blaze3d's Lighting, written for this project from the way the mod calls it.

/** Lighting set-ups for drawing items and entities; no-ops in the stand-in. */
public final class Lighting {
    public static void setupForEntityInInventory() {}

    public static void setupFor3DItems() {}
}
