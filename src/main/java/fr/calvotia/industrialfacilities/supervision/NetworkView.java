/*
 * Immutable snapshot of a supervision network: nodes, plain and frequency edges between nodes,
 * slot-to-slot wires and event notices. It also carries the canvas with its node placements, route
 * bends, socket positions, route joins and live signals. The with methods and resized return new
 * copies with one part changed; resized rescales placements and bends to a new canvas and keeps
 * sockets and joins. write and read convert the whole view to and from one NBT compound, and read
 * checks each entry and drops any that fail.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.frequency.FrequencyChip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record NetworkView(List<NetworkView.Node> nodes, List<NetworkView.Edge> edges, List<NetworkView.Wire> wires,
		List<NetworkView.Notice> events,
		Map<UUID, GraphLayout.Placement> layout, GraphLayout.Canvas canvas,
		Map<GraphRoutes.Key, List<GraphRoutes.Bend>> routes,
		Map<GraphRoutes.SocketKey, GraphRoutes.Socket> sockets, Map<GraphRoutes.Key, GraphRoutes.Key> joins,
		List<NetworkView.Signal> signals) {
	/**
	 * Built through the shortest constructor, so it has no wires, the default canvas, empty
	 * layout, route, socket and join maps, and no signals.
	 */
	public static final NetworkView EMPTY = new NetworkView(List.of(), List.of(), List.of());
	public static final String UI = "gui.industrial_facilities.supervision.";

	public NetworkView(List<Node> nodes, List<Edge> edges, List<Wire> wires, List<Notice> events,
	Map<UUID, GraphLayout.Placement> layout, GraphLayout.Canvas canvas,
	Map<GraphRoutes.Key, List<GraphRoutes.Bend>> routes,
	Map<GraphRoutes.SocketKey, GraphRoutes.Socket> sockets, Map<GraphRoutes.Key, GraphRoutes.Key> joins) {
		// Views built without signals start with an empty signal list.
		this(nodes, edges, wires, events, layout, canvas, routes, sockets, joins, List.of());
	}

	public NetworkView(List<Node> nodes, List<Edge> edges, List<Notice> events) {
		this(nodes, edges, List.of(), events);
	}

	public NetworkView(List<Node> nodes, List<Edge> edges, List<Wire> wires, List<Notice> events) {
		this(nodes, edges, wires, events, Map.of(), GraphLayout.Canvas.DEFAULT, Map.of(), Map.of(), Map.of());
	}

	NetworkView withSignals(List<Signal> value) {
		return new NetworkView(nodes, edges, wires, events, layout, canvas, routes, sockets, joins, value);
	}

	NetworkView withLayout(Map<UUID, GraphLayout.Placement> placements) {
		return new NetworkView(nodes, edges, wires, events, placements, canvas, routes, sockets, joins, signals);
	}

	NetworkView withCanvas(GraphLayout.Canvas size) {
		return new NetworkView(nodes, edges, wires, events, layout, size, routes, sockets, joins, signals);
	}

	NetworkView withRoutes(Map<GraphRoutes.Key, List<GraphRoutes.Bend>> value) {
		return new NetworkView(nodes, edges, wires, events, layout, canvas, value, sockets, joins, signals);
	}

	NetworkView withSockets(Map<GraphRoutes.SocketKey, GraphRoutes.Socket> value) {
		return new NetworkView(nodes, edges, wires, events, layout, canvas, routes, value, joins, signals);
	}

	NetworkView withJoins(Map<GraphRoutes.Key, GraphRoutes.Key> value) {
		return new NetworkView(nodes, edges, wires, events, layout, canvas, routes, sockets, value, signals);
	}

	NetworkView resized(GraphLayout.Canvas size) {
		// An unchanged canvas returns the same instance without rescaling.
		if (size.equals(canvas)) return this;
		var placements = new HashMap<UUID, GraphLayout.Placement>();
		layout.forEach((id, place) -> placements.put(id, place.resized(canvas, size)));
		var bends = new HashMap<GraphRoutes.Key, List<GraphRoutes.Bend>>();
		// Each bend is rescaled against the old and new canvas; sockets and joins are carried over
		// unchanged.
		routes.forEach((key, points) -> bends.put(key, points.stream().map(p -> p.resized(canvas, size)).toList()));
		return new NetworkView(nodes, edges, wires, events, Map.copyOf(placements), size, Map.copyOf(bends),
				sockets, joins, signals);
	}

	/**
	 * Eight slots, 0 to 7, the same range GraphRoutes accepts for signal keys.
	 */
	private static boolean validSlot(int slot) { return slot >= 0 && slot < 8; }

	/**
	 * Events are written only when history is true. The other optional lists and maps are written
	 * only when non-empty, and read treats a missing list as empty.
	 */
	public CompoundTag write(boolean history) {
		CompoundTag tag = new CompoundTag();
		canvas.write(tag);
		ListTag nodeTags = new ListTag();
		nodes.forEach(n -> nodeTags.add(n.write()));
		tag.put("Nodes", nodeTags);
		ListTag edgeTags = new ListTag();
		for (Edge edge : edges) {
			CompoundTag e = new CompoundTag();
			e.putUUID("From", edge.source); e.putUUID("To", edge.target);
			// The flag is stored only when true; a missing flag reads back as false.
			if (edge.frequency) e.putBoolean("Frequency", true);
			edgeTags.add(e);
		}
		tag.put("Edges", edgeTags);
		if (!signals.isEmpty()) {
			ListTag list = new ListTag();
			for (Signal signal : signals) {
				// At most SignalTraffic.MAX_SIGNALS signals are written, the same cap that read
				// applies.
				if (list.size() >= SignalTraffic.MAX_SIGNALS) break;
				CompoundTag s = new CompoundTag();
				// Slots are stored as bytes, so -1 and 0 to 7 survive the round trip.
				s.putUUID("From", signal.from); s.putByte("FromSlot", (byte) signal.fromSlot);
				s.putUUID("To", signal.to); s.putByte("ToSlot", (byte) signal.toSlot);
				s.putInt("Channel", signal.channel); s.putLong("Tick", signal.tick);
				// GENERIC has ordinal 0, so a missing Kind reads back as GENERIC through
				// SignalKind.fromId.
				if (signal.kind != SignalKind.GENERIC) s.putByte("Kind", (byte) signal.kind.ordinal());
				s.putLong("Until", signal.until);
				list.add(s);
			}
			tag.put("Signals", list);
		}
		if (!wires.isEmpty()) {
			ListTag list = new ListTag();
			for (Wire wire : wires) {
				CompoundTag w = new CompoundTag();
				w.putUUID("From", wire.source); w.putByte("FromSlot", (byte) wire.sourceSlot);
				w.putUUID("To", wire.target); w.putByte("ToSlot", (byte) wire.targetSlot);
				w.putInt("Channel", wire.channel); list.add(w);
			}
			tag.put("Wires", list);
		}
		if (!layout.isEmpty()) tag.put("Layout", GraphLayout.write(layout));
		if (!routes.isEmpty()) tag.put("Routes", GraphRoutes.write(routes));
		if (!sockets.isEmpty()) tag.put("Sockets", GraphRoutes.writeSockets(sockets));
		if (!joins.isEmpty()) tag.put("Joins", GraphRoutes.writeJoins(joins));
		if (history) {
			ListTag list = new ListTag();
			events.forEach(notice -> list.add(notice.write()));
			tag.put("Events", list);
		}
		return tag;
	}

	public static NetworkView read(CompoundTag tag) {
		List<Node> nodes = new ArrayList<>();
		List<Edge> edges = new ArrayList<>();
		List<Wire> wires = new ArrayList<>();
		List<Notice> events = new ArrayList<>();
		List<Signal> signals = new ArrayList<>();
		// Signals are read in list order up to the cap; 10 is the NBT compound tag type.
		for (Tag value : tag.getList("Signals", 10)) {
			if (signals.size() >= SignalTraffic.MAX_SIGNALS) break;
			CompoundTag s = (CompoundTag) value;
			int from = s.getByte("FromSlot"), to = s.getByte("ToSlot");
			// && binds tighter than ||, so bad slots reject a signal unless both slots are -1 on
			// channel 0, the plain-edge form. A missing end, a signal to itself or a negative tick
			// each rejects it on its own.
			if (!s.hasUUID("From") || !s.hasUUID("To") || s.getUUID("From").equals(s.getUUID("To")) ||
					s.getLong("Tick") < 0 || (!validSlot(from) || !validSlot(to)) &&
					(from != -1 || to != -1 || s.getInt("Channel") != 0)) continue;
			signals.add(new Signal(s.getUUID("From"), from, s.getUUID("To"), to,
					s.getInt("Channel"), s.getLong("Tick"), SignalKind.fromId(s.getByte("Kind")),
					s.contains("Until") ? Math.max(s.getLong("Tick"), s.getLong("Until"))
							: s.getLong("Tick") + SignalTraffic.LIFETIME));
		}
		for (Tag value : tag.getList("Nodes", 10)) {
			CompoundTag n = (CompoundTag) value;
			if (n.hasUUID("Id")) nodes.add(Node.read(n));
		}
		for (Tag value : tag.getList("Edges", 10)) {
			CompoundTag e = (CompoundTag) value;
			if (e.hasUUID("From") && e.hasUUID("To")) edges.add(new Edge(e.getUUID("From"), e.getUUID("To"), e.getBoolean("Frequency")));
		}
		for (Tag value : tag.getList("Wires", 10)) {
			CompoundTag w = (CompoundTag) value;
			int from = w.getByte("FromSlot"), to = w.getByte("ToSlot");
			// Wires need both slots in 0 to 7, with no -1 form as signals have, and the channel is
			// not checked.
			if (w.hasUUID("From") && w.hasUUID("To") && validSlot(from) && validSlot(to))
				wires.add(new Wire(w.getUUID("From"), from, w.getUUID("To"), to, w.getInt("Channel")));
		}
		for (Tag value : tag.getList("Events", 10)) {
			CompoundTag n = (CompoundTag) value;
			if (n.hasUUID("Id")) events.add(Notice.read(n));
		}
		// The canvas is read first because layout and routes are both read against it.
		GraphLayout.Canvas canvas = GraphLayout.Canvas.read(tag);
		return new NetworkView(List.copyOf(nodes), List.copyOf(edges), List.copyOf(wires), List.copyOf(events),
				GraphLayout.read(tag.getList("Layout", 10), canvas), canvas,
				GraphRoutes.read(tag.getList("Routes", 10), canvas),
				GraphRoutes.readSockets(tag.getList("Sockets", 10)),
				GraphRoutes.readJoins(tag.getList("Joins", 10)),
				List.copyOf(signals));
	}

	/** Kind of command carried by a signal. */
	public enum SignalKind {
		GENERIC, OPEN, CLOSE, LOCKDOWN;

		public static SignalKind fromId(int id) {
			// Unknown or negative ids fall back to GENERIC; stored signals hold the ordinal, so
			// constant order must stay stable.
			return id >= 0 && id < values().length ? values()[id] : GENERIC;
		}
	}

	/** A transient signal between two node sockets. */
	public record Signal(UUID from, int fromSlot, UUID to, int toSlot, int channel, long tick,
	SignalKind kind, long until) {
		public Signal(UUID from, int fromSlot, UUID to, int toSlot, int channel, long tick,
		SignalKind kind) {
			// The default end is tick + SignalTraffic.LIFETIME; the shortest constructor also
			// defaults the kind to GENERIC.
			this(from, fromSlot, to, toSlot, channel, tick, kind, tick + SignalTraffic.LIFETIME);
		}

		public Signal(UUID from, int fromSlot, UUID to, int toSlot, int channel, long tick) {
			this(from, fromSlot, to, toSlot, channel, tick, SignalKind.GENERIC);
		}
	}

	/** One addressable logical endpoint on a node. */
	public record Port(int slot, int channel, int mode) {
		public Port(int slot, int channel) {
			// Mode defaults to 0, which Node.write leaves out of the tag.
			this(slot, channel, 0);
		}
	}

	/** A wire from a source slot to a target slot. */
	public record Wire(UUID source, int sourceSlot, UUID target, int targetSlot, int channel) {}

	public record Node(UUID id, String kind, String name, String titleKey, String status, String position,
			List<Port> ports, long holdUntil) {
		public Node(UUID id, String kind, String name, String titleKey, String status, String position, List<Port> ports) {
			this(id, kind, name, titleKey, status, position, ports, 0);
		}
		public Node(UUID id, String kind, String name, String titleKey, String status, String position) {
			this(id, kind, name, titleKey, status, position, List.of());
		}

		CompoundTag write() {
			CompoundTag n = new CompoundTag();
			n.putUUID("Id", id); n.putString("Kind", kind); n.putString("Name", name);
			n.putString("Title", titleKey); n.putString("Status", status); n.putString("Pos", position);
			// holdUntil is stored only when positive, and read clamps it back to at least 0.
			if (holdUntil > 0) n.putLong("HoldUntil", holdUntil);
			if (!ports.isEmpty()) {
				ListTag list = new ListTag();
				for (Port port : ports) {
					// Slot is narrowed to a byte; read drops ports whose slot falls outside 0 to
					// 7.
					CompoundTag p = new CompoundTag(); p.putByte("Slot", (byte) port.slot);
					p.putInt("Channel", port.channel); if (port.mode != 0) p.putByte("Mode", (byte) port.mode); list.add(p);
				}
				n.put("Ports", list);
			}
			return n;
		}

		static Node read(CompoundTag n) {
			var ports = new ArrayList<Port>();
			for (Tag value : n.getList("Ports", 10)) {
				CompoundTag p = (CompoundTag) value; int slot = p.getByte("Slot");
				if (NetworkView.validSlot(slot)) ports.add(new Port(slot, p.getInt("Channel"),
						FrequencyChip.Mode.fromId(p.getByte("Mode")).ordinal()));
			}
			return new Node(n.getUUID("Id"), n.getString("Kind"), n.getString("Name"), n.getString("Title"),
					n.getString("Status"), n.getString("Pos"), List.copyOf(ports),
					Math.max(0, n.getLong("HoldUntil")));
		}

		Node withName(String value) {
			return new Node(id, kind, value, titleKey, status, position, ports, holdUntil);
		}

		Node withPorts(List<Port> value) {
			return new Node(id, kind, name, titleKey, status, position, value, holdUntil);
		}

		public boolean canRename() {
			// Only these node kinds may be renamed; any other kind, including an unknown one,
			// gives false.
			return switch (kind) {
				case "door", "terminal", "automation", "camera", "panel", "alarm", "emitter" -> true;
				default -> false;
			};
		}
	}

	public record Edge(UUID source, UUID target, boolean frequency) {
		public Edge(UUID source, UUID target) { this(source, target, false); }
	}

	public record Notice(long tick, Node node) {
		CompoundTag write() {
			// Tick is added to the node's own compound rather than a nested tag, so read can parse
			// that same compound as a node.
			CompoundTag tag = node.write(); tag.putLong("Tick", tick); return tag;
		}

		static Notice read(CompoundTag tag) {
			return new Notice(tag.getLong("Tick"), Node.read(tag));
		}
	}
}
