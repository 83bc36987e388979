/*
 * Holds the stored routing data for the supervision graph canvas: authored bend points per route,
 * pinned socket positions on node sides, and parent links between signal routes that share a
 * socket. Route keys are normalised so that the same connection yields one key whichever end is
 * given first. Bends are kept inside the canvas and can be aligned to a 12-unit grid anchored at
 * (7, 16). The write and read methods turn each map into an NBT list and back; the readers cap
 * entries at MAX_ROUTES, drop rows that fail validation, and return immutable maps.
 */
package fr.calvotia.industrialfacilities.supervision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class GraphRoutes {
	/**
	 * Largest number of bend points a stored route may have; read drops any route with more rather
	 * than trimming it.
	 */
	public static final int MAX_POINTS = 24;
	public static final int GRID = 12, GRID_X = 7, GRID_Y = 16;
	/**
	 * Cap on entries accepted by each reader; once a map reaches it, later rows are ignored.
	 */
	static final int MAX_ROUTES = 1024;

	/** The route between two signal sockets. */
	public record Key(UUID from, int fromSlot, UUID to, int toSlot, int channel) {
		/**
		 * Orders the two ends by UUID and swaps the slots with them, so Key(a, 1, b, 2, c) equals
		 * Key(b, 2, a, 1, c) when b sorts before a; the channel is left as is.
		 */
		public Key {
			if (from.compareTo(to) > 0) {
				UUID oldFrom = from;
				int oldSlot = fromSlot;
				from = to; fromSlot = toSlot; to = oldFrom; toSlot = oldSlot;
			}
		}

		/**
		 * Rejects self-loops; a key with slot -1 on only one end is invalid, and signal keys need
		 * both slots in 0 to 7.
		 */
		public boolean valid() {
			if (from.equals(to)) return false;
			if (fromSlot == -1 && toSlot == -1) return channel == 0; // plain edge between nodes
			return fromSlot >= 0 && fromSlot < 8 && toSlot >= 0 && toSlot < 8;
		}
	}

	/** An authored bend point on the canvas grid. */
	public record Bend(int x, int y) {
		public Bend within(GraphLayout.Canvas canvas) {
			// Keeps x in [1, width - 2] and y in [17, height - 1]; no grid snapping happens here.
			return new Bend(Math.clamp(x, 1, canvas.width() - 2), Math.clamp(y, 17, canvas.height() - 1));
		}

		public Bend snapped(GraphLayout.Canvas canvas) {
			return new Bend(snapX(x, canvas), snapY(y, canvas));
		}

		Bend resized(GraphLayout.Canvas before, GraphLayout.Canvas after) {
			// Scales the distance from the lower bound (1 for x, 17 for y) by the ratio of usable
			// spans; for example, x 50 on a width-100 canvas resized to width 200 becomes 1 +
			// round(49 * 197 / 97) = 101.
			int x = 1 + (int) Math.round((this.x - 1) * (after.width() - 3d) / (before.width() - 3));
			int y = 17 + (int) Math.round((this.y - 17)
					* (after.height() - 18d) / (before.height() - 18));
			// A coordinate that sat on a grid line before resizing is snapped again: x 43 (43 - 7
			// is a multiple of 12) scales to 86, then snaps to 91 on a width-200 canvas.
			if (Math.floorMod(this.x - GRID_X, GRID) == 0) x = snapX(x, after);
			if (Math.floorMod(this.y - GRID_Y, GRID) == 0) y = snapY(y, after);
			return new Bend(x, y).within(after);
		}
	}

	public enum Side {
		TOP(0, -1), RIGHT(1, 0), BOTTOM(0, 1), LEFT(-1, 0);
		public final int dx, dy;
		Side(int dx, int dy) { this.dx = dx; this.dy = dy; }
		/**
		 * True for TOP and BOTTOM, whose edges run horizontally; Socket uses this to pick the
		 * wider offset range.
		 */
		public boolean horizontal() { return dy != 0; }
	}

	/** Identifies a signal socket on a node. */
	public record SocketKey(UUID node, int slot, int channel) {
		/**
		 * Slot -1 marks a node-level socket and is valid only on channel 0.
		 */
		public boolean valid() { return slot == -1 ? channel == 0 : slot >= 0 && slot < 8; }
	}

	/** Fixed point along a node side. */
	public record Socket(Side side, int offset) {
		public Socket {
			// Offsets are clamped to ±32 along top and bottom sides and to ±7 along left and right
			// sides.
			int limit = side.horizontal() ? 32 : 7;
			offset = Math.clamp(offset, -limit, limit);
		}
	}

	public static int snapX(double x, GraphLayout.Canvas canvas) { return snap(x, GRID_X, 1, canvas.width() - 2); }
	public static int snapY(double y, GraphLayout.Canvas canvas) { return snap(y, GRID_Y, 17, canvas.height() - 1); }
	private static int snap(double value, int origin, int minimum, int maximum) {
		// first and last are the lowest and highest grid indices that land inside [minimum,
		// maximum], and the nearest index is clamped to them. For y, with origin 16 and minimum
		// 17, the smallest result is 28. If the canvas is too small to hold any grid line, first
		// exceeds last and Math.clamp throws IllegalArgumentException.
		int first = Math.ceilDiv(minimum - origin, GRID);
		int last = Math.floorDiv(maximum - origin, GRID);
		long step = Math.clamp(Math.round((value - origin) / (double) GRID), first, last);
		return origin + (int) step * GRID;
	}

	public static SocketKey from(Key key) { return new SocketKey(key.from, key.fromSlot, key.channel); }
	public static SocketKey to(Key key) { return new SocketKey(key.to, key.toSlot, key.channel); }

	public static SocketKey common(Key a, Key b) {
		// Identical keys, different channels and plain edges never share a socket; valid keys have
		// a negative fromSlot only when both slots are -1.
		if (a.equals(b) || a.fromSlot < 0 || b.fromSlot < 0 || a.channel != b.channel) return null;
		// Returns whichever end of a also appears at either end of b, checking a's from end first.
		if (from(a).equals(from(b)) || from(a).equals(to(b))) return from(a);
		if (to(a).equals(from(b)) || to(a).equals(to(b))) return to(a);
		return null;
	}

	/** Whether a signal route may become a child of another. */
	public static boolean canJoin(Key child, Key parent, Map<Key, Key> joins) {
		// Walks the parent chain through joins; meeting the child or any key twice means the join
		// would close a loop, so it is refused.
		if (common(child, parent) == null) return false;
		Set<Key> seen = new HashSet<>(); seen.add(child);
		for (Key key = parent; key != null; key = joins.get(key))
			if (!seen.add(key)) return false;
		return true;
	}

	/**
	 * Node edges become plain keys with both slots -1 and channel 0.
	 */
	public static Key key(NetworkView.Edge edge) { return new Key(edge.source(), -1, edge.target(), -1, 0); }
	public static Key key(NetworkView.Wire wire) { return new Key(wire.source(), wire.sourceSlot(), wire.target(), wire.targetSlot(), wire.channel()); }

	static ListTag write(Map<Key, List<Bend>> routes) {
		ListTag list = new ListTag();
		routes.forEach((key, points) -> {
			CompoundTag row = new CompoundTag();
			row.putUUID("From", key.from); row.putUUID("To", key.to);
			row.putInt("FromSlot", key.fromSlot); row.putInt("ToSlot", key.toSlot);
			row.putInt("Channel", key.channel);
			ListTag bends = new ListTag();
			for (Bend point : points) {
				CompoundTag bend = new CompoundTag();
				bend.putInt("X", point.x); bend.putInt("Y", point.y);
				bends.add(bend);
			}
			row.put("Points", bends); list.add(row);
		});
		return list;
	}

	static Map<Key, List<Bend>> read(ListTag list, GraphLayout.Canvas canvas) {
		Map<Key, List<Bend>> routes = new HashMap<>();
		for (Tag raw : list) {
			// Rows are cast to compound tags, and a later row with the same normalised key
			// replaces the earlier one.
			if (routes.size() >= MAX_ROUTES) break;
			CompoundTag row = (CompoundTag) raw;
			if (!row.hasUUID("From") || !row.hasUUID("To")) continue;
			Key key = new Key(row.getUUID("From"), row.getInt("FromSlot"),
					row.getUUID("To"), row.getInt("ToSlot"), row.getInt("Channel"));
			ListTag points = row.getList("Points", net.minecraft.nbt.Tag.TAG_COMPOUND);
			if (!key.valid() || points.isEmpty() || points.size() > MAX_POINTS) continue;
			List<Bend> bends = new ArrayList<>();
			for (Tag value : points) {
				CompoundTag point = (CompoundTag) value;
				// Loaded bends are clamped to the current canvas but not snapped.
				bends.add(new Bend(point.getInt("X"), point.getInt("Y")).within(canvas));
			}
			routes.put(key, List.copyOf(bends));
		}
		return Map.copyOf(routes);
	}

	static ListTag writeSockets(Map<SocketKey, Socket> sockets) {
		ListTag list = new ListTag();
		sockets.forEach((key, socket) -> {
			CompoundTag row = new CompoundTag();
			row.putUUID("Node", key.node); row.putInt("Slot", key.slot); row.putInt("Channel", key.channel);
			row.putString("Side", socket.side.name()); row.putInt("Offset", socket.offset);
			list.add(row);
		});
		return list;
	}

	static Map<SocketKey, Socket> readSockets(ListTag list) {
		Map<SocketKey, Socket> sockets = new HashMap<>();
		for (Tag raw : list) {
			// The cap counts distinct keys, so duplicate rows do not use it up.
			if (sockets.size() >= MAX_ROUTES) break;
			CompoundTag row = (CompoundTag) raw; if (!row.hasUUID("Node")) continue;
			SocketKey key = new SocketKey(row.getUUID("Node"), row.getInt("Slot"), row.getInt("Channel"));
			if (!key.valid()) continue;
			// An unknown side name makes Side.valueOf throw IllegalArgumentException, which skips
			// just that row; the Socket constructor clamps the offset.
			try { sockets.put(key, new Socket(Side.valueOf(row.getString("Side")), row.getInt("Offset"))); }
			catch (IllegalArgumentException ignored) {}
		}
		return Map.copyOf(sockets);
	}

	static ListTag writeJoins(Map<Key, Key> joins) {
		ListTag list = new ListTag();
		joins.forEach((child, parent) -> {
			CompoundTag row = new CompoundTag();
			row.put("Child", writeKey(child)); row.put("Parent", writeKey(parent));
			list.add(row);
		});
		return list;
	}

	static Map<Key, Key> readJoins(ListTag list) {
		Map<Key, Key> joins = new HashMap<>();
		for (Tag raw : list) {
			if (joins.size() >= MAX_ROUTES) break;
			CompoundTag row = (CompoundTag) raw;
			Key child = readKey(row.getCompound("Child")), parent = readKey(row.getCompound("Parent"));
			// Each join is checked against the joins already read, so row order matters. A row
			// that would close a cycle with earlier rows is dropped, and a repeated child keeps
			// the last accepted parent.
			if (child != null && parent != null && canJoin(child, parent, joins)) joins.put(child, parent);
		}
		return Map.copyOf(joins);
	}

	private static CompoundTag writeKey(Key key) {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("From", key.from); tag.putUUID("To", key.to);
		tag.putInt("FromSlot", key.fromSlot); tag.putInt("ToSlot", key.toSlot);
		tag.putInt("Channel", key.channel);
		return tag;
	}

	private static Key readKey(CompoundTag tag) {
		if (!tag.hasUUID("From") || !tag.hasUUID("To")) return null;
		Key key = new Key(tag.getUUID("From"), tag.getInt("FromSlot"), tag.getUUID("To"),
				tag.getInt("ToSlot"), tag.getInt("Channel"));
		// Keys that fail Key.valid come back as null, so callers skip the row.
		return key.valid() ? key : null;
	}

	private GraphRoutes() {}
}
