/*
 * Keeps timed on-requests for automation outputs, separately for each server. Each target,
 * identified by dimension, position, kind and instance id, maps requesting source ids to the game
 * time their request expires. A request lasts 15 ticks, so a source must keep renewing it to hold
 * the output on, and active() reports whether any unexpired request remains. Requests also drop
 * when a source loses its frequency link or is released. After a request, frequency or release
 * change, the power of an alarm or signal emitter block entity at the target is refreshed.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AutomationOutputs {
	private record Target(String dimension, BlockPos position, String kind, UUID instance) {}
	/**
	 * Weak keys let a stopped server's entries be collected along with it.
	 */
	private static final Map<MinecraftServer, Map<Target, Map<UUID, Long>>> SERVERS = new WeakHashMap<>();

	private static Target target(ServerLevel level, BlockPos position, String kind, UUID instance) {
		// The position is made immutable so a mutable position passed in cannot alter the key
		// later.
		return new Target(level.dimension().location().toString(), position.immutable(), kind, instance);
	}

	public static boolean active(ServerLevel level, BlockPos position, String kind, UUID instance) {
		if (instance == null)
			return false;
		Map<Target, Map<UUID, Long>> world = SERVERS.get(level.getServer());
		if (world == null)
			return false;
		Target target = target(level, position, kind, instance);
		Map<UUID, Long> requests = world.get(target);
		if (requests == null)
			return false;
		// Expired requests are pruned here as a side effect of the query, and a target left empty
		// is removed.
		requests.values().removeIf(until -> until <= level.getGameTime());
		if (requests.isEmpty()) {
			world.remove(target);
			return false;
		}
		return true;
	}

	public static void request(ServerLevel level, BlockPos position, String kind, UUID instance, UUID source, boolean on) {
		Target target = target(level, position, kind, instance);
		Map<Target, Map<UUID, Long>> world = SERVERS.computeIfAbsent(level.getServer(), k -> new HashMap<>());
		// Turning on stores or renews this source's expiry at now + 15 ticks; turning off removes
		// it at once.
		if (on)
			world.computeIfAbsent(target, k -> new HashMap<>()).put(source, level.getGameTime() + 15L);
		else {
			Map<UUID, Long> requests = world.get(target);
			if (requests != null) {
				requests.remove(source);
				if (requests.isEmpty())
					world.remove(target);
			}
		}
		refresh(level, target);
	}

	public static void frequencyChanged(ServerLevel level) {
		Map<Target, Map<UUID, Long>> world = SERVERS.get(level.getServer());
		if (world == null)
			return;
		FrequencyNetwork network = FrequencyNetwork.get(level);
		String dimension = level.dimension().location().toString();
		ArrayList<Target> affected = new ArrayList<>();
		Iterator<Map.Entry<Target, Map<UUID, Long>>> targets = world.entrySet().iterator();
		while (targets.hasNext()) {
			var entry = targets.next();
			Target target = entry.getKey();
			if (!target.dimension.equals(dimension))
				continue;
			// A source stays only if it passes the network's legacy check or is still connected to
			// the target instance; only targets that lost a source are refreshed.
			if (entry.getValue().keySet().removeIf(source -> !network.legacy(source, target.instance) && !network.connected(level, source, target.instance)))
				affected.add(target);
			if (entry.getValue().isEmpty())
				targets.remove();
		}
		for (Target target : affected)
			refresh(level, target);
	}

	public static void release(ServerLevel level, UUID source) {
		Map<Target, Map<UUID, Long>> world = SERVERS.get(level.getServer());
		if (world == null)
			return;
		List<Target> changed = new ArrayList<>();
		Iterator<Map.Entry<Target, Map<UUID, Long>>> targets = world.entrySet().iterator();
		while (targets.hasNext()) {
			var entry = targets.next();
			if (entry.getValue().remove(source) != null)
				changed.add(entry.getKey());
			if (entry.getValue().isEmpty())
				targets.remove();
		}
		// Removal covers every dimension, but only targets in this level's dimension are
		// refreshed, since refresh reads block entities from this level.
		for (Target target : changed)
			if (target.dimension.equals(level.dimension().location().toString()))
				refresh(level, target);
	}

	public static void forgetDoor(ServerLevel level, BlockPos position) {
		Map<Target, Map<UUID, Long>> world = SERVERS.get(level.getServer());
		if (world == null)
			return;
		String dimension = level.dimension().location().toString();
		// Drops the door targets at this position in this dimension without refreshing anything.
		world.keySet().removeIf(target -> target.kind.equals("door") && target.dimension.equals(dimension) && target.position.equals(position));
	}

	private static void refresh(ServerLevel level, Target target) {
		if (!level.hasChunkAt(target.position))
			return;
		BlockEntity entity = level.getBlockEntity(target.position);
		if (entity instanceof AlarmBlockEntity alarm)
			alarm.updatePower();
		else if (entity instanceof SignalEmitterEntity emitter)
			emitter.updatePower();
	}

	private AutomationOutputs() {}
}
