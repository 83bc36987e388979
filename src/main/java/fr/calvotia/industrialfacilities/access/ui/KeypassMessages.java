/*
 * Defines the two keypass payloads and registers their handlers. Action travels from client to
 * server; State travels from server to client. An incoming Action runs on the main thread and
 * reaches KeypassMenu.apply only when the sender's open menu is a KeypassMenu with the same id. An
 * incoming State is handed to receiver, which discards it until client code assigns another
 * consumer. Both codecs bound every string and the reader list, so oversized data fails to encode
 * or decode.
 */
package fr.calvotia.industrialfacilities.access.ui;

import fr.calvotia.industrialfacilities.access.KeypassData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "industrial_facilities")
public final class KeypassMessages {
	public static final UUID NONE = new UUID(0, 0);
	public static Consumer<State> receiver = message -> {
	};

	private KeypassMessages() {
	}

	@SubscribeEvent
	public static void network(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("keypass_v2");
		// Routed only to the sender's open KeypassMenu with a matching id; apply repeats these
		// checks itself.
		registrar.playToServer(Action.TYPE, Action.CODEC, (message, context) -> context.enqueueWork(() -> {
			Player sender = context.player();
			if (sender instanceof ServerPlayer player && player.containerMenu instanceof KeypassMenu menu && menu.containerId == message.menuId())
				menu.apply(player, message);
		}));
		registrar.playToClient(State.TYPE, State.CODEC, (message, context) -> context.enqueueWork(() -> receiver.accept(message)));
	}

	public record Action(int menuId, int kind, UUID reader, String value) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(AccessMenus.id("keypass_action"));
		/**
		 * kind is written before value, so the decoder knows which length limit to apply. A longer
		 * value fails to encode or decode.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((buffer, message) -> {
			buffer.writeVarInt(message.menuId);
			buffer.writeVarInt(message.kind);
			buffer.writeUUID(message.reader);
			buffer.writeUtf(message.value, limit(message.kind));
		}, buffer -> {
			int menuId = buffer.readVarInt();
			int kind = buffer.readVarInt();
			return new Action(menuId, kind, buffer.readUUID(), buffer.readUtf(limit(kind)));
		});

		/**
		 * RENAME uses the reader-name limit; every other kind is limited to the PIN length.
		 */
		private static int limit(int kind) {
			return kind == KeypassMenu.RENAME ? KeypassData.MAX_READER_NAME : KeypassData.PIN_LENGTH;
		}

		@Override
		public CustomPacketPayload.Type<Action> type() {
			return TYPE;
		}
	}

	public record State(int menuId, int revision, int doors, String status, List<KeypassData.Reader> readers)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(AccessMenus.id("keypass_state"));
		/**
		 * Field order must match the decoder below. status is capped at 64 characters.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buffer, message) -> {
			buffer.writeVarInt(message.menuId);
			buffer.writeVarInt(message.revision);
			buffer.writeVarInt(message.doors);
			buffer.writeUtf(message.status, 64);
			buffer.writeVarInt(message.readers.size());
			for (KeypassData.Reader reader : message.readers) {
				buffer.writeUUID(reader.id());
				buffer.writeBlockPos(reader.position());
				buffer.writeBoolean(reader.configured());
				buffer.writeUtf(reader.name(), KeypassData.MAX_READER_NAME);
			}
		}, buffer -> {
			int menuId = buffer.readVarInt();
			int revision = buffer.readVarInt();
			int doors = buffer.readVarInt();
			String status = buffer.readUtf(64);
			int count = buffer.readVarInt();
			// The count is checked before the list is allocated, so at most MAX_READERS entries
			// are read. KeypassMenu trims its list to the same bound before sending.
			if (count < 0 || count > KeypassData.MAX_READERS)
				throw new IllegalArgumentException("Invalid Keypass list size");
			List<KeypassData.Reader> readers = new ArrayList<>(count);
			for (int index = 0; index < count; index++)
				readers.add(new KeypassData.Reader(buffer.readUUID(), buffer.readBlockPos(), buffer.readBoolean(), buffer.readUtf(KeypassData.MAX_READER_NAME)));
			return new State(menuId, revision, doors, status, readers);
		});

		/**
		 * List.copyOf gives an unmodifiable list. Record equality in KeypassMenu.broadcastChanges
		 * then compares a snapshot that later changes to the source list cannot alter.
		 */
		public State {
			readers = List.copyOf(readers);
		}

		@Override
		public CustomPacketPayload.Type<State> type() {
			return TYPE;
		}
	}
}
