// Stand-in for Minecraft's BlockTags, written for this project from the way the mod calls it.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tag keys. */
public final class BlockTags {
    public static final TagKey<Block> WALLS = create(ResourceLocation.withDefaultNamespace("walls"));

    public static TagKey<Block> create(ResourceLocation location) { return TagKey.create(Registries.BLOCK, location); }
}
