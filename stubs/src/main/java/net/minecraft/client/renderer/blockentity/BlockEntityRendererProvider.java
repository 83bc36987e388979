package net.minecraft.client.renderer.blockentity;

// Stand-in for Minecraft's BlockEntityRendererProvider, written for this project from the way the mod calls it.

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a renderer may use when it is made. */
    class Context {
        private final BlockEntityRenderDispatcher dispatcher;
        private final Font font;

        public Context(BlockEntityRenderDispatcher dispatcher, Font font) {
            this.dispatcher = dispatcher;
            this.font = font;
        }

        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return dispatcher; }
        public Font getFont() { return font; }
    }
}
