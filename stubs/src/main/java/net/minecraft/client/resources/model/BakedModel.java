package net.minecraft.client.resources.model;

// Stand-in for Minecraft's BakedModel, written for this project from the way the mod calls it.

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A block or item model's faces. The stand-in bakes no models, so EMPTY is the only one. */
public interface BakedModel {
    BakedModel EMPTY = new BakedModel() {
        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
    };

    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    default ModelData getModelData(BlockGetter level, BlockPos pos, BlockState state, ModelData data) { return data; }

    /**
     * Gives no types here; NeoForge's default returns the block's registered chunk render layers.
     */
    default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) { return List.of(); }
}
