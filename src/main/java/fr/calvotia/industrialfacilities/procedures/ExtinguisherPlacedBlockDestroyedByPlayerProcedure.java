/*
 * Turns a placed extinguisher back into an item when a player breaks it. The three-argument
 * execute reads the "tank" number from the block entity's persistent data. It then passes that
 * value to the five-argument execute. On the server side only, that overload builds an
 * extinguisher stack holding the tank value, with both tick counters reset, and drops it as an
 * item entity at the given coordinates.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ExtinguisherPlacedBlockDestroyedByPlayerProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The block entity must still exist when this runs, or the tank value is lost.
		execute(world, x, y, z, getBlockNBTNumber(world, BlockPos.containing(x, y, z), "tank"));
	}
	private static double getBlockNBTNumber(LevelAccessor world, BlockPos pos, String tag) {
		BlockEntity blockEntity = world.getBlockEntity(pos);
		// Yields -1 when there is no block entity; a present entity without a "tank" key yields 0
		// from getDouble.
		return blockEntity != null ? blockEntity.getPersistentData().getDouble(tag) : -1;
	}

	public static void execute(LevelAccessor world, double x, double y, double z, double tank) {
		ItemStack itemstack = ItemStack.EMPTY;
		if (!world.isClientSide()) {
			itemstack = new ItemStack(IndustrialFacilitiesModItems.EXTINGUISHER.get()).copy();
			{
				String _tagName = "tank";
				double _tagValue = tank;
				// CustomData.update rewrites the stack's custom data component with the tag edited
				// by the lambda, so the three writes accumulate.
				CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putDouble(_tagName, _tagValue));
			}
			{
				String _tagName = "useTick";
				// Usage and sound counters restart from zero, so the dropped item carries only the
				// tank level from the block.
				double _tagValue = 0;
				CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putDouble(_tagName, _tagValue));
			}
			{
				String _tagName = "soundTick";
				double _tagValue = 0;
				CustomData.update(DataComponents.CUSTOM_DATA, itemstack, tag -> tag.putDouble(_tagName, _tagValue));
			}
			if (world instanceof ServerLevel _level) {
				ItemEntity entityToSpawn = new ItemEntity(_level, x, y, z, itemstack);
				// Short pickup delay of 3 ticks before any player can collect the item.
				entityToSpawn.setPickUpDelay(3);
				_level.addFreshEntity(entityToSpawn);
			}
		}
	}
}
