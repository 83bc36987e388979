package net.minecraft.client.resources.model;

// Stand-in for Minecraft's ModelResourceLocation, written for this project from the way the mod calls it.

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    /** A model loaded on its own, outside any block state. */
    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, "standalone"); }
}
