/*
 * Runs every tick while the extinguisher is in use on the server. It drains the tank, advances the
 * animation counter and sprays a falling stream from eye height along the look direction. The
 * counters live in the stack's custom data, which the crafting reset, the stop-use reset and the
 * model property provider also use. The spray moves forward in half-block steps, putting out fire
 * and passing through air. It ends at the first snow or solid block, where it may add or place
 * snow.
 */
package fr.calvotia.industrialfacilities.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class ExtinguisherEveryTickWhileUsingItemProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		double distance = 0;
		double testx = 0;
		double testy = 0;
		double testz = 0;
		double dist_snow = 0;
		double snow_testx = 0;
		double snow_testy = 0;
		double snow_testz = 0;
		double search_y = 0;
		double newLayers = 0;
		// The entity must not be sneaking and the tank must hold more than 0. Otherwise nothing
		// changes, and nothing runs on the client.
		if (!world.isClientSide()) {
			if (!entity.isShiftKeyDown()) {
				if (((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("tank")) > 0) {
					{
						String _tagName = "useTick";
						// Each counter is read from a fresh copy of the tag and written back
						// through CustomData.update, so a key that is missing starts from 0.
						double _tagValue = ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("useTick")) + 1;
						CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
					}
					{
						String _tagName = "soundTick";
						double _tagValue = ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("soundTick")) + 1;
						CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
					}
					{
						String _tagName = "animTick";
						double _tagValue = ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("animTick")) + 1;
						CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
					}
					// animTick counts 1 to 11 and drops to 0 on reaching 12, giving the property
					// provider a 12-tick loop.
					if (((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("animTick")) >= 12) {
						{
							String _tagName = "animTick";
							double _tagValue = 0;
							CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
						}
					}
					// Every fifth tick of use takes 64 from the tank, clamped to the range 0 to
					// 6400.
					if (((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("useTick")) >= 5) {
						{
							String _tagName = "tank";
							double _tagValue = Mth.clamp((((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("tank")) - 64), 0, 6400);
							CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
						}
						// Durability mirrors the tank: a tank of 6400 gives damage 0, and one
						// drain to 6336 gives damage 64.
						itemstack.setDamageValue((int) (6400 - ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("tank"))));
						{
							String _tagName = "useTick";
							double _tagValue = 0;
							CustomData.update(DataComponents.CUSTOM_DATA, itemstack, _tag -> _tag.putDouble(_tagName, _tagValue));
						}
					}
					// distance is the step along the look vector. It grows by 0.5 only when a
					// sample passes through fire or air, and the loop breaks at snow or at any
					// other block.
					distance = 1.0 * 0.5;
					// --- Pré-calculs hors boucle ---
					double chuteFactor = 0.02; // baisse globale
					double randomPoseSnow = 0.2;
					// There are at most 28 samples, so if every one passes through, the last is
					// taken at distance 14.
					for (int index0 = 0; index0 < 14 + 14; index0++) {
						testx = x + entity.getLookAngle().x * distance;
						// Samples start 1.5 above y and drop by 0.02 times distance squared: at
						// distance 4 the stream is 0.32 lower, and at 14 it is 3.92 lower.
						testy = y + 1.5 + entity.getLookAngle().y * distance - chuteFactor * (distance * distance); // baisse globale
						testz = z + entity.getLookAngle().z * distance;
						if ((world.getBlockState(BlockPos.containing(testx, testy, testz)).getBlock() == Blocks.FIRE)
								|| (world.getBlockState(BlockPos.containing(testx, testy, testz)).getBlock() == Blocks.SOUL_FIRE)) {
							if (world instanceof ServerLevel _level)
								_level.sendParticles(ParticleTypes.SNOWFLAKE, testx, testy, testz, 5, 0.15, 0.15, 0.15, 0.05);
							// Fire and soul fire are replaced with air, and the stream keeps
							// going.
							world.setBlock(BlockPos.containing(testx, testy, testz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
							distance = distance + 1.0 * 0.5;
						} else {
							if (world.getBlockState(BlockPos.containing(testx, testy, testz)).getBlock() == Blocks.SNOW) {
								// Hitting snow gives a 20% chance per tick to add one layer, up to
								// 8. Either way the spray stops here.
								if (Math.random() <= randomPoseSnow) {
									if ((getPropertyByName(world.getBlockState(BlockPos.containing(testx, testy, testz)), "layers") instanceof IntegerProperty _integerProp
											? (world.getBlockState(BlockPos.containing(testx, testy, testz)).getValue(_integerProp)) : -1) < 8) {
										// one more snow layer
										newLayers = (getPropertyByName(world.getBlockState(BlockPos.containing(testx, testy, testz)), "layers") instanceof IntegerProperty _integerProp
												? (world.getBlockState(BlockPos.containing(testx, testy, testz)).getValue(_integerProp)) : -1) + 1;
										BlockPos _pos = BlockPos.containing(testx, testy, testz);
										BlockState _state = world.getBlockState(_pos);
										Property _property = world.getBlockState(_pos).getBlock().getStateDefinition().getProperty("layers");
										// The layer is set only if the new count is a value the
										// block's layers property allows.
										if (_property instanceof IntegerProperty _integerProp && _integerProp.getPossibleValues().contains((int) newLayers))
											world.setBlock(_pos, _state.setValue(_integerProp, (int) newLayers), Block.UPDATE_ALL);
									}
								}
								break;
							} else if (world.getBlockState(BlockPos.containing(testx, testy, testz)).is(BlockTags.create(ResourceLocation.parse("minecraft:replaceable")))
									|| (world.getBlockState(BlockPos.containing(testx, testy, testz)).getBlock() == Blocks.AIR)
									|| (world.getBlockState(BlockPos.containing(testx, testy, testz)).getBlock() == Blocks.CAVE_AIR)) {
								// Air, cave air and replaceable blocks only show particles and let
								// the stream go on.
								if (world instanceof ServerLevel _level)
									_level.sendParticles(ParticleTypes.SNOWFLAKE, testx, testy, testz, 5, 0.15, 0.15, 0.15, 0.05);
								distance = distance + 1.0 * 0.5;
							} else {
								// Any other block stops the spray. With a 20% chance, snow is
								// placed near the previous sample, half a block back, which was
								// fire or air; at the first step this is the eye point itself.
								if (Math.random() <= randomPoseSnow) {
									dist_snow = (distance - 0.5);
									snow_testx = x + entity.getLookAngle().x * dist_snow;
									snow_testy = y + 1.5 + entity.getLookAngle().y * dist_snow - chuteFactor * (dist_snow * dist_snow); // baisse globale
									snow_testz = z + entity.getLookAngle().z * dist_snow;
									search_y = Math.floor(snow_testy);
									// Searches down from that sample's block row, for up to 10
									// blocks, for a replaceable block that rests on a
									// non-replaceable one, and puts one snow layer there. If none
									// is found, nothing is placed.
									for (int index2 = 0; index2 < 5 + 5; index2++) {
										if (world.getBlockState(BlockPos.containing(Math.floor(snow_testx), search_y, Math.floor(snow_testz))).is(BlockTags.create(ResourceLocation.parse("minecraft:replaceable")))
												&& !world.getBlockState(BlockPos.containing(Math.floor(snow_testx), search_y - 1.0, Math.floor(snow_testz)))
														.is(BlockTags.create(ResourceLocation.parse("minecraft:replaceable")))) {
											world.setBlock(BlockPos.containing(Math.floor(snow_testx), search_y, Math.floor(snow_testz)), Blocks.SNOW.defaultBlockState(), Block.UPDATE_ALL);
											break;
										}
										search_y = search_y - 1.0;
									}
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the state's property with the given name by a linear search, or null when there is
	 * none, which the caller turns into -1.
	 */
	private static Property<?> getPropertyByName(BlockState state, String name) {
		for (Property<?> property : state.getProperties()) {
			if (property.getName().equals(name))
				return property;
		}
		return null;
	}
}
