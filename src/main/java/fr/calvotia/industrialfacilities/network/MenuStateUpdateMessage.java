/*
 * Network payload carrying one widget value of an open menu, with a hand-written codec and a
 * handler shared by both directions. write puts the element type, the name, a kind tag and then
 * the value; read takes them back in the same order, so the two must change together. The handler
 * runs on the main thread and stores the value in the open menu's state map. On the client it also
 * passes the value to the open screen, and any failure ends the connection. The message is
 * registered during common setup.
 */
package fr.calvotia.industrialfacilities.network;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModMenus;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModScreens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One widget value of a menu, keyed by element type and name. Sent both ways: the client sends
 * what the player typed or moved, the server sends the values the screen shows.
 */
@EventBusSubscriber
public record MenuStateUpdateMessage(int elementType, String name, Object elementState) implements CustomPacketPayload {

	/**
	 * The same id serves both directions, since one handler covers client-bound and server-bound
	 * messages.
	 */
	public static final CustomPacketPayload.Type<MenuStateUpdateMessage> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "menustate_update"));
	/**
	 * The value is written after a one-byte tag so it comes back with the same kind: 0 String,
	 * 1 Integer, 2 Double (any other Number), 3 Boolean, 4 none.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MenuStateUpdateMessage> STREAM_CODEC = StreamCodec.of(MenuStateUpdateMessage::write, MenuStateUpdateMessage::read);

	private static void write(RegistryFriendlyByteBuf buffer, MenuStateUpdateMessage message) {
		buffer.writeInt(message.elementType);
		buffer.writeUtf(message.name);
		if (message.elementState instanceof String string) {
			buffer.writeByte(0);
			buffer.writeUtf(string);
		} else if (message.elementState instanceof Integer integer) {
			buffer.writeByte(1);
			buffer.writeInt(integer);
		} else if (message.elementState instanceof Number number) {
			buffer.writeByte(2);
			buffer.writeDouble(number.doubleValue());
		} else if (message.elementState instanceof Boolean bool) {
			buffer.writeByte(3);
			buffer.writeBoolean(bool);
		} else {
			buffer.writeByte(4);
		}
	}

	private static MenuStateUpdateMessage read(RegistryFriendlyByteBuf buffer) {
		int elementType = buffer.readInt();
		String name = buffer.readUtf();
		Object elementState = switch (buffer.readByte()) {
			case 0 -> buffer.readUtf();
			case 1 -> buffer.readInt();
			case 2 -> buffer.readDouble();
			case 3 -> buffer.readBoolean();
			// Any unknown tag byte also yields null, and no value bytes are read for it.
			default -> null;
		};
		return new MenuStateUpdateMessage(elementType, name, elementState);
	}

	@Override
	public CustomPacketPayload.Type<MenuStateUpdateMessage> type() {
		return TYPE;
	}

	public static void handleMenuState(final MenuStateUpdateMessage message, final IPayloadContext context) {
		// enqueueWork defers the body to the main game thread, where the player's open menu is
		// read.
		context.enqueueWork(() -> {
			// Only the menu the player has open takes the value; the server-side map of that menu
			// decides which keys and values it accepts.
			if (!(context.player().containerMenu instanceof IndustrialFacilitiesModMenus.MenuAccessor menu))
				return;
			// The key is built exactly as in MenuAccessor.sendMenuStateUpdate, so a value sent
			// from one side lands on the same entry on the other.
			menu.getMenuState().put(message.elementType + ":" + message.name, message.elementState);
			// Only client-bound messages are forwarded to the screen. On the server the menu's map
			// is the only target.
			if (context.flow() == PacketFlow.CLIENTBOUND && Minecraft.getInstance().screen instanceof IndustrialFacilitiesModScreens.ScreenAccessor accessor)
				accessor.updateMenuState(message.elementType, message.name, message.elementState);
		}).exceptionally(e -> {
			// A failure while applying the value drops the connection, with the exception message
			// as the reason.
			context.connection().disconnect(Component.literal(e.getMessage()));
			return null;
		});
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		// The codec and handler are handed to the mod's shared registration helper under TYPE.
		IndustrialFacilitiesMod.addNetworkMessage(TYPE, STREAM_CODEC, MenuStateUpdateMessage::handleMenuState);
	}
}
