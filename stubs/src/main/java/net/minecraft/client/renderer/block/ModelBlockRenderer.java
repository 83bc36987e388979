package net.minecraft.client.renderer.block;

// Stand-in for Minecraft's ModelBlockRenderer, written for this project from the way the mod calls it.

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Would write a block model's faces into a vertex consumer; draws nothing in the stand-in. */
public class ModelBlockRenderer {
    public void tesselateBlock(BlockGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
            VertexConsumer out, boolean checkSides, RandomSource random, long seed, int overlay, ModelData data,
            RenderType renderType) {}
}
