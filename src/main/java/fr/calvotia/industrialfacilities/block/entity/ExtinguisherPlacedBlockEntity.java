/*
 * Block entity of the placed extinguisher with no fields of its own. The constructor only binds it
 * to its registered type, and the tank value travels in the entity's persistent data.
 */
package fr.calvotia.industrialfacilities.block.entity;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the wall extinguisher's "tank" in the persistent data, which is saved with the entity.
 * Only the server reads it, so nothing is sent to clients.
 */
public class ExtinguisherPlacedBlockEntity extends BlockEntity {
	public ExtinguisherPlacedBlockEntity(BlockPos pos, BlockState blockState) {
		// The type is read from the deferred holder, so this constructor may only run once block
		// entity registration has bound that holder.
		super(IndustrialFacilitiesModBlockEntities.EXTINGUISHER_PLACED.get(), pos, blockState);
	}
}
