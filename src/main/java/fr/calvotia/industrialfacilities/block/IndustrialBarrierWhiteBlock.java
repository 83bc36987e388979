/*
 * Passes MapColor.SNOW as the map colour to IndustrialBarrierBlock and inherits everything else
 * from it unchanged.
 */
package fr.calvotia.industrialfacilities.block;

import fr.calvotia.industrialfacilities.barrier.IndustrialBarrierBlock;

import net.minecraft.world.level.material.MapColor;

/**
 * White industrial barrier.
 */
public class IndustrialBarrierWhiteBlock extends IndustrialBarrierBlock {
	public IndustrialBarrierWhiteBlock() {
		super(MapColor.SNOW);
	}
}
