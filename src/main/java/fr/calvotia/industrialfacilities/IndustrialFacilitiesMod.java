/*
 * Boots the mod by attaching every content register, the two fabricator recipe registers and the
 * door motion config to the mod event bus, then adding two listeners. Network messages wait in a
 * static list filled by addNetworkMessage and are handed to the payload registrar in one pass when
 * RegisterPayloadHandlersEvent fires. After that pass the list is closed and later additions
 * throw. Delayed server work sits in a concurrent queue; at the end of every server tick each
 * counter drops by one, and entries that reach zero leave the queue before their actions run.
 */
package fr.calvotia.industrialfacilities;

import fr.calvotia.industrialfacilities.door.DoorMotionConfig;
import fr.calvotia.industrialfacilities.fabricator.FabricatorRecipes;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlockEntities;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModMenus;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModSounds;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModTabs;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("industrial_facilities")
public class IndustrialFacilitiesMod {
	public static final Logger LOGGER = LogManager.getLogger(IndustrialFacilitiesMod.class);
	public static final String MODID = "industrial_facilities";

	public IndustrialFacilitiesMod(IEventBus modEventBus, ModContainer container) {
		// The registers fill when the registry events fire on the mod bus. The door, access,
		// security and other *Content classes register themselves through @EventBusSubscriber.
		IndustrialFacilitiesModSounds.REGISTRY.register(modEventBus);
		IndustrialFacilitiesModBlocks.REGISTRY.register(modEventBus);
		IndustrialFacilitiesModBlockEntities.REGISTRY.register(modEventBus);
		IndustrialFacilitiesModItems.REGISTRY.register(modEventBus);
		IndustrialFacilitiesModTabs.REGISTRY.register(modEventBus);
		IndustrialFacilitiesModMenus.REGISTRY.register(modEventBus);
		FabricatorRecipes.TYPES.register(modEventBus);
		FabricatorRecipes.SERIALIZERS.register(modEventBus);
		// Registered as COMMON, so the spec is read from the file named by DoorMotionConfig.FILE
		// and not tied to one world save.
		container.registerConfig(ModConfig.Type.COMMON, DoorMotionConfig.SPEC, DoorMotionConfig.FILE);
		// The payload event belongs to the mod bus, while the tick listener below goes on the game
		// bus (NeoForge.EVENT_BUS).
		modEventBus.addListener(RegisterPayloadHandlersEvent.class, IndustrialFacilitiesMod::registerNetworking);
		// The Post phase fires after each server tick has run, and it drives the countdown in
		// tick.
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, IndustrialFacilitiesMod::tick);
	}

	/**
	 * One pending payload registration; it keeps type, codec and handler together until a
	 * registrar exists.
	 */
	private record NetworkMessage<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
		void register(PayloadRegistrar registrar) {
			// Each handler checks context.flow() itself, so both directions are registered.
			registrar.playBidirectional(type, codec, handler);
		}
	}

	/**
	 * Filled by addNetworkMessage and read once by registerNetworking; the shown code never clears
	 * it.
	 */
	private static final List<NetworkMessage<?>> MESSAGES = new ArrayList<>();
	/**
	 * Becomes true once the registrar has been fed; after that, an added message would never reach
	 * a registrar, so addNetworkMessage rejects it.
	 */
	private static boolean networkingRegistered;

	/**
	 * Keeps a message until RegisterPayloadHandlersEvent, which fires after common setup where the
	 * messages call this.
	 */
	public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> id, StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
		if (networkingRegistered)
			throw new IllegalStateException("Cannot register new network messages after networking has been registered");
		MESSAGES.add(new NetworkMessage<>(id, reader, handler));
	}

	private static void registerNetworking(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar(MODID);
		// Messages are registered in the order they were added.
		MESSAGES.forEach(message -> message.register(registrar));
		networkingRegistered = true;
	}

	/**
	 * A pending action with its remaining tick count; ticks is mutable so tick can count it down
	 * in place.
	 */
	private static final class ServerWork {
		final Runnable action;
		int ticks;

		ServerWork(Runnable action, int ticks) {
			this.action = action;
			this.ticks = ticks;
		}
	}

	/**
	 * A concurrent queue, so work can be added from any thread while tick iterates it.
	 */
	private static final Queue<ServerWork> WORK_QUEUE = new ConcurrentLinkedQueue<>();

	/**
	 * Runs the action on the server thread once the given number of server ticks has passed (at the
	 * next tick for 0 or less).
	 */
	public static void queueServerWork(int tick, Runnable action) {
		// Example: with tick 3 the counter reads 2, 1 and then 0 over three server ticks, and the
		// action runs on the third; with 0 or -5 the first decrement already reaches zero or
		// below.
		WORK_QUEUE.add(new ServerWork(action, tick));
	}

	private static void tick(ServerTickEvent.Post event) {
		// Due entries are gathered first so the queue is not changed while it is being iterated.
		List<ServerWork> due = new ArrayList<>();
		// Every pending entry loses one tick per server tick, due or not.
		for (ServerWork work : WORK_QUEUE)
			if (--work.ticks <= 0)
				due.add(work);
		// Removed before running, so work queued by an action waits for the next tick.
		WORK_QUEUE.removeAll(due);
		// Actions run in the order they were queued.
		due.forEach(work -> work.action.run());
	}
}
