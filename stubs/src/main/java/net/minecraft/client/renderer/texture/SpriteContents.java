package net.minecraft.client.renderer.texture;

// Stand-in for Minecraft's SpriteContents, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;

    public SpriteContents(ResourceLocation name) { this.name = name; }

    public ResourceLocation name() { return name; }
}
