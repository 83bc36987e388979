package net.minecraft.client.renderer.texture;

// Stand-in for Minecraft's TextureAtlasSprite, written for this project from the way the mod calls it.

/** A picture on a texture atlas. */
public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) { this.contents = contents; }

    public SpriteContents contents() { return contents; }
}
