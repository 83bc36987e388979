/*
 * Carries a client's request to run a fabricator recipe a given number of times. The codec turns
 * the record into a varint container id, a resource location and a varint batch count. The nested
 * registration hooks it into the server-bound payload handlers, so the handler runs against the
 * sender's open menu.
 */
package fr.calvotia.industrialfacilities.network;

import fr.calvotia.industrialfacilities.world.inventory.FabricatorGUIMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FabricatorCraftMessage(int containerId, ResourceLocation recipe, int batches) implements CustomPacketPayload {

	public static final Type<FabricatorCraftMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "fabricator_craft"));

	/**
	 * Writer and reader must keep the same field order; changing one side alone makes every later
	 * field decode wrongly.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, FabricatorCraftMessage> STREAM = StreamCodec.of(
			(buffer, msg) -> {
				buffer.writeVarInt(msg.containerId);
				buffer.writeResourceLocation(msg.recipe);
				buffer.writeVarInt(msg.batches);
			},
			buffer -> new FabricatorCraftMessage(buffer.readVarInt(), buffer.readResourceLocation(), buffer.readVarInt())
	);

	@Override
	public Type<FabricatorCraftMessage> type() {
		return TYPE;
	}

	@EventBusSubscriber(modid = "industrial_facilities")
	public static final class Registration {
		@SubscribeEvent
		public static void register(RegisterPayloadHandlersEvent event) {
			event.registrar("fabricator_v1").playToServer(TYPE, STREAM, (message, context) -> handle(message, context));
		}

		private static void handle(FabricatorCraftMessage message, IPayloadContext context) {
			// Runs on the main server thread. A request whose container id no longer matches the
			// open fabricator menu, for example after that menu was closed or replaced, is dropped
			// silently.
			context.enqueueWork(() -> {
				AbstractContainerMenu container = context.player().containerMenu;
				if (container instanceof FabricatorGUIMenu menu && menu.containerId == message.containerId)
					menu.fabricate(context.player(), message.recipe, message.batches);
			});
		}
	}
}
