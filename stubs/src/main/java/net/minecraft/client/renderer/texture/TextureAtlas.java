package net.minecraft.client.renderer.texture;

// Stand-in for Minecraft's TextureAtlas, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
}
