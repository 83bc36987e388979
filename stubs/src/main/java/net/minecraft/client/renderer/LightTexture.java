package net.minecraft.client.renderer;

// Stand-in for Minecraft's LightTexture, written for this project from the way the mod calls it.

/** Packs block and sky light (0..15 each) into one int, block in the low half, sky in the high half. */
public final class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return (packed & 0xFFFF) >> 4; }
    public static int sky(int packed) { return packed >> 20 & 0xFFFF; }
}
