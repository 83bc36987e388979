package net.minecraft.client.renderer.texture;

// Stand-in for Minecraft's OverlayTexture, written for this project from the way the mod calls it.

/** Packs the hurt/white overlay coordinates of a vertex; NO_OVERLAY is the plain one. */
public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) { return u | v << 16; }
}
