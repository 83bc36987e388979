/*
 * Checks that, once the mod is loaded in the host server, every block, item, block entity type,
 * menu, serverbound payload and command root it declares can be found in the game registries or
 * the command dispatcher. Each id is built in the industrial_facilities namespace by one helper.
 * The loops pass the name they are checking as the assertion message, so a failure reports which
 * entry is missing.
 */
package fr.calvotia.industrialfacilities;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class StartTest {
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("industrial_facilities", path);
	}

	@Test
	void theLoaderRegistersWhatTheModDeclares() {
		// The dispatcher comes from the running server, so the two roots checked at the end are
		// ones registered at startup.
		var dispatcher = ModHost.server().getCommands().getDispatcher();
		for (String block : new String[] { "alarm", "industrial_door_controller", "supervision_console" })
			assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
		assertTrue(BuiltInRegistries.ITEM.containsKey(id("extinguisher")));
		for (String type : new String[] { "fabricator", "airlock_controller" })
			assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id(type)), type);
		for (String menu : new String[] { "airlock_controller_gui", "fabricator_gui", "terminal_control" })
			assertTrue(BuiltInRegistries.MENU.containsKey(id(menu)), menu);
		assertNotNull(PayloadRegistrar.find(id("airlock_controller_gui_buttons"), PacketFlow.SERVERBOUND));
		assertNotNull(dispatcher.getRoot().getChild("industrialfacilitiescommand"));
		assertNotNull(dispatcher.getRoot().getChild("industrialfacilities"));
	}
}
