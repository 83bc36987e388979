/*
 * Defines a plain road block that shows gray on maps, with hardness 2.5, blast resistance 6.0 and
 * stone sounds. It drops nothing unless broken with the right tool, and has no state or behaviour
 * beyond these properties.
 */
package fr.calvotia.industrialfacilities.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/** Béton gris. */
public class RoadConcreteBlock extends Block {
    public RoadConcreteBlock() {
        // Same hardness, resistance and tool rule as the light gray concrete.
        super(Properties.of().mapColor(MapColor.COLOR_GRAY)
                .strength(2.5F, 6.0F)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops());
    }
}
