package net.minecraft.client.renderer.block.model;

// Stand-in for Minecraft's BakedQuad, written for this project from the way the mod calls it.

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** One face of a model and its sprite (the stand-in's models have none). */
public class BakedQuad {
    private final TextureAtlasSprite sprite;

    public BakedQuad(TextureAtlasSprite sprite) { this.sprite = sprite; }

    public TextureAtlasSprite getSprite() { return sprite; }
}
