/*
 * Block for the creative generator. It creates a CreativeEnergyGeneratorEntity for its position.
 * On server levels it also installs a ticker that calls supplyNeighbours with the ServerLevel
 * captured when the ticker was requested. Client levels and foreign block entity types get no
 * ticker.
 */
package fr.calvotia.industrialfacilities.production;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Infinite energy source; keeps all adjacent energy receivers supplied every tick. */
final class CreativeEnergyGeneratorBlock extends Block implements EntityBlock {
	CreativeEnergyGeneratorBlock() {
		// Iron block behaviour, but breaking it drops nothing.
		super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).noLootTable());
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new CreativeEnergyGeneratorEntity(pos, state);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		var server = level instanceof ServerLevel serverLevel ? serverLevel : null;
		// The type check against ProductionContent.creativeGenerator is what makes the cast to
		// CreativeEnergyGeneratorEntity in the lambda hold.
		return server == null || type != ProductionContent.creativeGenerator ? null
				: (world, pos, current, entity) -> ((CreativeEnergyGeneratorEntity) entity).supplyNeighbours(server);
	}
}
