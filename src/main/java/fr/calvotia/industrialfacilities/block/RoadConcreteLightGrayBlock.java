/*
 * Plain stone-sounding block with a light gray map colour and no state or custom logic.
 */
package fr.calvotia.industrialfacilities.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/** Béton gris clair. */
public class RoadConcreteLightGrayBlock extends Block {
    public RoadConcreteLightGrayBlock() {
        // strength(2.5F, 6.0F) sets hardness, then explosion resistance; drops require the correct
        // tool.
        super(Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
                .strength(2.5F, 6.0F)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops());
    }
}
