/*
 * Block entity acting as a bottomless energy source. When ticked, it pushes Integer.MAX_VALUE into
 * each neighbouring energy storage that accepts input. Other code that queries it as an
 * IEnergyStorage sees it full and is granted any extraction until it is removed. It refuses all
 * incoming energy.
 */
package fr.calvotia.industrialfacilities.production;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

final class CreativeEnergyGeneratorEntity extends BlockEntity implements IEnergyStorage {
	/**
	 * One capability cache per Direction, filled lazily because the ServerLevel is only supplied
	 * at tick time.
	 */
	private final List<BlockCapabilityCache<IEnergyStorage, Direction>> neighbours = new ArrayList<>(6);

	CreativeEnergyGeneratorEntity(BlockPos pos, BlockState state) {
		super(ProductionContent.creativeGenerator, pos, state);
	}

	/// Server only: feeds adjacent receivers directly, queried from the side facing this block.
	void supplyNeighbours(ServerLevel server) {
		// Built once; BlockCapabilityCache follows later changes at the neighbouring positions on
		// its own.
		if (neighbours.isEmpty()) {
			for (var side : Direction.values())
				neighbours.add(BlockCapabilityCache.create(Capabilities.EnergyStorage.BLOCK, server,
						worldPosition.relative(side), side.getOpposite()));
		}
		for (var neighbour : neighbours) {
			var receiver = neighbour.getCapability();
			if (receiver != null && receiver.canReceive())
				receiver.receiveEnergy(Integer.MAX_VALUE, false);
		}
	}

	@Override
	public boolean canExtract() { return !isRemoved(); }

	@Override
	public int extractEnergy(int maxExtract, boolean simulate) { return canExtract() ? Math.max(0, maxExtract) : 0; }

	@Override
	public int getEnergyStored() { return canExtract() ? Integer.MAX_VALUE : 0; }

	@Override
	public int getMaxEnergyStored() { return Integer.MAX_VALUE; }

	@Override
	public boolean canReceive() { return false; }

	@Override
	public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
}
