/*
 * Registers, on the client only, one block colour handler for the four barrier variants. Tint
 * index 0 gets a fixed dark grey. Index 1 gets a colour for the white or dark grey variant, with a
 * shared fallback for the yellow and yellow hazard ones.
 */
package fr.calvotia.industrialfacilities.barrier;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class IndustrialBarrierMeshColors {
	// Tint index 0 is the frame, tint index 1 the mesh colored per barrier variant
	@SubscribeEvent
	public static void register(RegisterColorHandlersEvent.Block event) {
		// Any other tint index gets opaque white, which leaves those faces at their texture
		// colours.
		event.register((state, view, pos, index) -> index == 0 ? 0xFF484848
				: index == 1 ? (state.is(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_WHITE.get()) ? 0xFFD4DBCC
						: state.is(IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_DARK_GRAY.get()) ? 0xFF424D4E
								: 0xFFB2A266)
						: 0xFFFFFFFF,
				IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_YELLOW.get(),
				IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_WHITE.get(),
				IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_DARK_GRAY.get(),
				IndustrialFacilitiesModBlocks.INDUSTRIAL_BARRIER_YELLOW_HAZARD.get());
	}
}
