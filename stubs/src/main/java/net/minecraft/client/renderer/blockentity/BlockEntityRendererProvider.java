package net.minecraft.client.renderer.blockentity;

// Stand-in for Minecraft's BlockEntityRendererProvider, written for this project from the way the mod calls it.

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a renderer may use when it is made (the mod's renderers use none of it). */
    class Context {
    }
}
