package net.neoforged.neoforge.client;

// Stand-in for NeoForge's RenderTypeHelper, written for this project from the way the mod calls it.

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class RenderTypeHelper {
    /** The entity render type that draws a block layer through a buffer source. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.translucent()) return RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        if (chunkRenderType == RenderType.solid()) return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
        return cull ? RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS) : RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
    }
}
