/*
 * Frame block with the same metal material, strength and tool requirement as the controller, and
 * no behaviour of its own.
 */
package fr.calvotia.industrialfacilities.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/** Cadre de sas. Plain block; the airlock managers recognise it by its class. */
public class AirlockFrameBlock extends Block {
	public AirlockFrameBlock() {
		super(Properties.of().mapColor(MapColor.METAL).strength(4.0F, 10.0F).sound(SoundType.METAL)
				.requiresCorrectToolForDrops());
	}
}
