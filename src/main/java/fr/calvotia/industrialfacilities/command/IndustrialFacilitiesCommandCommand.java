/*
 * Registers the server command "industrialfacilitiescommand extinguisher refill", which runs the
 * extinguisher refill procedure on the entity that issued it. When the source has no entity on a
 * server level, the handler passes a fake player instead.
 */
package fr.calvotia.industrialfacilities.command;

import fr.calvotia.industrialfacilities.procedures.ExtinguisherRefillProcedureProcedure;

import net.minecraft.commands.Commands;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber
public class IndustrialFacilitiesCommandCommand {
	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// The permission requirement of level 1 sits on the root literal, so it gates every
		// subcommand beneath it.
		event.getDispatcher().register(Commands.literal("industrialfacilitiescommand").requires(s -> s.hasPermission(1))

				.then(Commands.literal("extinguisher").then(Commands.literal("refill").executes(arguments -> {
					Level world = arguments.getSource().getUnsidedLevel();
					double x = arguments.getSource().getPosition().x();
					double y = arguments.getSource().getPosition().y();
					double z = arguments.getSource().getPosition().z();
					Entity entity = arguments.getSource().getEntity();
					// Console or command block sources fall back to a fake player
					if (entity == null && world instanceof ServerLevel _servLevel)
						entity = FakePlayerFactory.getMinecraft(_servLevel);
					Direction direction = Direction.DOWN;
					if (entity != null)
						direction = entity.getDirection();

					// The entity can still be null here if the source level is not a ServerLevel.
					ExtinguisherRefillProcedureProcedure.execute(entity);
					// The result is always 0, whatever the procedure did.
					return 0;
				}))));
	}
}
