/*
 * Carries a button press from the airlock controller screen to the server and runs the matching
 * airlock action there. The record holds a button index and the controller's block coordinates,
 * and STREAM_CODEC writes and reads them as four ints. During common setup, registerMessage hands
 * the type, codec and handleData to IndustrialFacilitiesMod. handleData queues handleButtonAction
 * on the main thread, and only for serverbound packets. handleButtonAction asks AirlockGuiSupport
 * for the sender's controller menu, dispatches the button, and then refreshes that menu.
 */
package fr.calvotia.industrialfacilities.network;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;
import fr.calvotia.industrialfacilities.airlock.AirlockGuiSupport;
import fr.calvotia.industrialfacilities.procedures.AirlockAddPlayerProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockDetectStructureProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockRemovePlayerProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockToggleAccessRestrictionProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockToggleInvertSelectionProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockTogglePlayerDetectionProcedure;
import fr.calvotia.industrialfacilities.procedures.AirlockToggleRedstoneProcedure;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber
public record AirlockControllerGUIButtonMessage(int buttonID, int x, int y, int z) implements CustomPacketPayload {

	/**
	 * The payload type is keyed by this namespace and path, so changing either string makes it a
	 * different payload type.
	 */
	public static final CustomPacketPayload.Type<AirlockControllerGUIButtonMessage> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "airlock_controller_gui_buttons"));
	/**
	 * The encoder and decoder must keep the same field order: buttonID, x, y, z. If either side is
	 * reordered, values get swapped; for example, x would be read as the button index.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, AirlockControllerGUIButtonMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, AirlockControllerGUIButtonMessage message) -> {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}, (RegistryFriendlyByteBuf buffer) -> new AirlockControllerGUIButtonMessage(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt()));
	@Override
	public CustomPacketPayload.Type<AirlockControllerGUIButtonMessage> type() {
		return TYPE;
	}

	public static void handleData(final AirlockControllerGUIButtonMessage message, final IPayloadContext context) {
		// Clientbound copies are ignored, so the actions run only when a player's click reaches
		// the server.
		if (context.flow() == PacketFlow.SERVERBOUND) {
			// enqueueWork moves the action onto the main thread for world and block entity access.
			// If the queued work throws, the sender is disconnected with the exception's message.
			context.enqueueWork(() -> handleButtonAction(context.player(), message.buttonID, message.x, message.y, message.z)).exceptionally(e -> {
				context.connection().disconnect(Component.literal(e.getMessage()));
				return null;
			});
		}
	}

	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		Level world = entity.level();
		// A null menu drops the press without running any action or refresh.
		AirlockControllerGUIMenu clientOpenedMenu = AirlockGuiSupport.menu(world, x, y, z, entity);
		if (clientOpenedMenu == null) return;
		// Indices 0 to 6 map to fixed actions; for example, buttonID 4 toggles restricted access.
		// Any other index returns before refreshState, so it changes nothing.
		switch (buttonID) {
			case 0 -> AirlockTogglePlayerDetectionProcedure.execute(world, x, y, z, entity);
			case 1 -> AirlockToggleRedstoneProcedure.execute(world, x, y, z, entity);
			case 2 -> AirlockAddPlayerProcedure.execute(world, x, y, z, entity);
			case 3 -> AirlockDetectStructureProcedure.execute(world, x, y, z, entity);
			case 4 -> AirlockToggleAccessRestrictionProcedure.execute(world, x, y, z, entity);
			case 5 -> AirlockToggleInvertSelectionProcedure.execute(world, x, y, z, entity);
			case 6 -> AirlockRemovePlayerProcedure.execute(world, x, y, z, entity);
			default -> {
				return;
			}
		}
		// Runs after every known action, so for buttons 2 and 6 the menu is refreshed twice,
		// because those procedures also refresh it themselves.
		clientOpenedMenu.refreshState();
	}

	/**
	 * Runs in common setup, so the payload is registered the same way on client and server.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		IndustrialFacilitiesMod.addNetworkMessage(TYPE, STREAM_CODEC, AirlockControllerGUIButtonMessage::handleData);
	}
}
