/*
 * Passes MapColor.COLOR_GRAY to IndustrialBarrierBlock, which supplies all shape, placement and
 * behaviour; nothing is overridden here.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.barrier.IndustrialBarrierBlock;

import net.minecraft.world.level.material.MapColor;

/**
 * Dark gray industrial barrier.
 */
public class IndustrialBarrierDarkGrayBlock extends IndustrialBarrierBlock {
	public IndustrialBarrierDarkGrayBlock() {
		super(MapColor.COLOR_GRAY);
	}
}
