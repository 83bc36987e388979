/*
 * Tracks, per server level, which frequency links currently carry signals so that supervision
 * views can draw them. Short pulses from record and leased held commands from maintainUntil and
 * maintainAll are stored separately, keyed by hop and by owner-origin-target. collect merges them
 * into one capped visible list, drops expired or no longer routable entries, and bumps a revision
 * when the list changes. Every fourth game tick the tick handler refreshes TerminalControlData's
 * traffic, recomputes the list and, if it changed, asks SupervisionData to refresh its traffic
 * views.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.TerminalControlData;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class SignalTraffic {
    /**
     * Pulse lifetime in ticks: a pulse recorded at tick 100 stays until tick 160.
     */
    public static final int LIFETIME = 60;
    /**
     * Caps both the stored pulses and the published visible list.
     */
    public static final int MAX_SIGNALS = 128;
    /** Lease of an open-ended held command, in ticks. */
    private static final int LEASE = 15;
    /** Maximum number of held commands per level. */
    private static final int MAX_HELD = 512;
    /**
     * Weak keys let a level's state be dropped once nothing else references that level object.
     */
    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    /** Revision of the visible signal list, bumped whenever it changes. */
    public static long revision(ServerLevel level) {
        State state = STATES.get(level);
        // A level that has recorded nothing reports 0, the same value as a fresh State.
        return state == null ? 0L : state.revision;
    }

    public static void record(ServerLevel level, UUID from, UUID to) {
        record(level, from, to, NetworkView.SignalKind.GENERIC);
    }

    /** Records one throttled origin/target signal. */
    public static void record(ServerLevel level, UUID from, UUID to,
                              NetworkView.SignalKind kind) {
        State state = STATES.computeIfAbsent(level, ignored -> new State());
        long now = level.getGameTime();
        for (Hop hop : hops(level, from, to)) {
            NetworkView.Signal previous = state.pulses.get(hop);
            // Throttle: a hop that got a pulse of the same kind fewer than 4 ticks ago keeps it.
            // For example, after a pulse at 100, a repeat at 103 is skipped, while one at 104
            // restarts the 60-tick lifetime. A different kind replaces the pulse at once.
            if (previous != null && previous.kind() == kind && now - previous.tick() < 4L) continue;
            // Replacing an existing key keeps its insertion position, so eviction follows first
            // insertion.
            state.pulses.put(hop, signal(hop, now, kind, now + LIFETIME));
            state.changed = true;
        }
        while (state.pulses.size() > MAX_SIGNALS) state.pulses.remove(state.pulses.keySet().iterator().next());
        // Recomputes immediately, so new pulses can change the revision in the same tick. collect
        // skips the work only when nothing changed since its last run in this tick.
        collect(level, state);
    }

    /** Refreshes and normalizes a server-side held command. */
    public static void maintainUntil(ServerLevel level, UUID owner, UUID from,
                                     UUID to, NetworkView.SignalKind kind, long until) {
        // Missing ids and self-links are ignored.
        if (owner == null || from == null || to == null || from.equals(to)) return;
        long now = level.getGameTime();
        // A deadline that has already been reached acts as a stop.
        if (until <= now) {
            stop(level, owner, from, to);
            return;
        }
        State state = STATES.computeIfAbsent(level, ignored -> new State());
        Command command = new Command(owner, from, to);
        Held previous = state.held.get(command);
        // The start tick survives refreshes only while the kind stays the same and the previous
        // entry has not lapsed. For example, an entry held since 100 and refreshed at 110 with the
        // same kind keeps since 100, while a change of kind restarts it at 110.
        long since = previous != null && previous.kind == kind && previous.expires > now
                ? previous.since : now;
        // Long.MAX_VALUE means open-ended: the entry expires LEASE ticks later unless it is
        // refreshed, so a refresh at tick 100 expires at 115. A finite until is its own expiry.
        Held next = new Held(kind, since, until, until == Long.MAX_VALUE ? now + LEASE : until);
        state.held.put(command, next);
        // Extending only the expiry is not a visible change, so a refresh every tick does not
        // force a recompute.
        if (previous == null || previous.kind != kind || previous.since != since
                || previous.until != until) state.changed = true;
        // Pulses of the same kind on this command's hops are removed, leaving the held entry to
        // show the traffic.
        for (Hop hop : hops(level, from, to)) {
            NetworkView.Signal pulse = state.pulses.get(hop);
            if (pulse != null && pulse.kind() == kind) {
                state.pulses.remove(hop);
                state.changed = true;
            }
        }
        // Overflow evicts the oldest inserted commands first.
        while (state.held.size() > MAX_HELD) {
            state.held.remove(state.held.keySet().iterator().next());
            state.changed = true;
        }
    }

    public record Emission(UUID from, UUID to, NetworkView.SignalKind kind) {}

    /** Applies the current complete command set of one origin, including empty sets. */
    public static void maintainAll(ServerLevel level, UUID owner, Collection<Emission> emissions,
                                   long until) {
        State state = STATES.get(level);
        Set<Command> wanted = new HashSet<>();
        for (Emission emission : emissions) wanted.add(new Command(owner, emission.from, emission.to));
        // The given emissions are taken as the owner's complete set: any held command of this
        // owner that is not listed is removed, so an empty collection clears them all. Listed
        // commands are then refreshed through maintainUntil, which creates the state if none
        // exists.
        if (state != null && state.held.keySet().removeIf(command ->
                command.owner.equals(owner) && !wanted.contains(command))) state.changed = true;
        for (Emission emission : emissions) {
            maintainUntil(level, owner, emission.from, emission.to, emission.kind, until);
        }
    }

    public static void stop(ServerLevel level, UUID owner, UUID from, UUID to) {
        State state = STATES.get(level);
        // Pulses on the same hops are left to run out their lifetime.
        if (state != null && state.held.remove(new Command(owner, from, to)) != null) {
            state.changed = true;
        }
    }

    /** Removes an origin while preserving other active sources. */
    public static void stopOrigin(ServerLevel level, UUID owner) {
        State state = STATES.get(level);
        if (state == null) return;
        boolean changed = state.held.keySet().removeIf(command -> command.owner.equals(owner));
        // Pulses are removed when their hop starts at an endpoint whose id equals the given id.
        changed |= state.pulses.keySet().removeIf(hop -> hop.from.equals(owner));
        state.changed |= changed;
    }

    private static List<Hop> hops(ServerLevel level, UUID from, UUID to) {
        if (from == null || to == null || from.equals(to)) return List.of();
        FrequencyNetwork network = FrequencyNetwork.get(level);
        List<FrequencyEndpoint> path = network.path(level, from, to);
        // With no routed path, a legacy link still yields one hop with slots -1 and channel 0.
        // valid recognizes such hops by the negative slot.
        if (path.isEmpty()) return network.legacy(from, to) ? List.of(new Hop(from, -1, to, -1, 0))
                : List.of();
        List<Hop> result = new ArrayList<>();
        // Frequency issuer checks use the owner of the path's first endpoint.
        UUID owner = path.getFirst().owner();
        for (int index = 1; index < path.size(); index++) {
            FrequencyEndpoint source = path.get(index - 1);
            FrequencyEndpoint target = path.get(index);
            boolean found = false;
            // For each consecutive pair of endpoints, the first sending port whose frequency has
            // no issuer or is issued by that owner is matched to the first receiving port on an
            // equal frequency. A pair with no such match adds no hop.
            for (FrequencyNetwork.Port output : network.ports(source.id())) {
                if (!output.mode().sends() || output.frequency().issuer() != null
                        && !output.frequency().issuer().equals(owner)) continue;
                for (FrequencyNetwork.Port input : network.ports(target.id())) {
                    if (input.mode().receives() && output.frequency().equals(input.frequency())) {
                        result.add(new Hop(source.id(), output.slot(), target.id(), input.slot(),
                                output.frequency().hashCode()));
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
        }
        return result;
    }

    private static NetworkView.Signal signal(Hop hop, long since, NetworkView.SignalKind kind,
                                             long until) {
        return new NetworkView.Signal(hop.from, hop.fromSlot, hop.to, hop.toSlot,
                hop.channel, since, kind, until);
    }

    private static boolean valid(ServerLevel level, NetworkView.Signal signal) {
        FrequencyNetwork network = FrequencyNetwork.get(level);
        // A legacy hop stays valid only while its legacy link exists.
        if (signal.fromSlot() < 0) return network.legacy(signal.from(), signal.to());
        for (FrequencyNetwork.Port output : network.ports(signal.from())) {
            // Unlike hops, no issuer check is made here: the same slots, send and receive modes,
            // and an equal frequency behind the stored channel hash are enough.
            if (output.slot() != signal.fromSlot() || !output.mode().sends()
                    || output.frequency().hashCode() != signal.channel()) continue;
            for (FrequencyNetwork.Port input : network.ports(signal.to())) {
                if (input.slot() == signal.toSlot() && input.mode().receives()
                        && input.frequency().equals(output.frequency())) return true;
            }
        }
        return false;
    }

    private static void collect(ServerLevel level, State state) {
        long now = level.getGameTime();
        // The full recompute runs at most once per tick unless something changed in between.
        // calculatedTick starts at Long.MIN_VALUE, so the first call always runs.
        if (state.calculatedTick == now && !state.changed) return;
        // Une topologie modifiée invalide aussi les impulsions encore actives.
        state.pulses.values().removeIf(signal -> now >= signal.until() || !valid(level, signal));
        // Held commands are removed by expires, the lease, not by until.
        state.held.values().removeIf(held -> now >= held.expires);
        Map<Hop, NetworkView.Signal> visible = new LinkedHashMap<>(state.pulses);
        // Held commands override pulses of lower precedence on the same hop.
        for (Map.Entry<Command, Held> entry : state.held.entrySet()) {
            Command command = entry.getKey();
            Held held = entry.getValue();
            // Hops are recomputed from the current topology, so a held command on a broken route
            // shows nothing.
            for (Hop hop : hops(level, command.from, command.to)) {
                NetworkView.Signal previous = visible.get(hop);
                // A LOCKDOWN held command always takes the hop. Any other kind yields to a
                // LOCKDOWN signal already there, or to a signal that started later. For example, a
                // pulse from tick 200 beats a GENERIC command held since 150, but a command held
                // since 250 replaces it. Held commands are visited in insertion order, so they
                // compete with one another the same way.
                if (previous != null && held.kind != NetworkView.SignalKind.LOCKDOWN
                        && (previous.kind() == NetworkView.SignalKind.LOCKDOWN
                        || held.since < previous.tick())) continue;
                visible.put(hop, signal(hop, held.since, held.kind, held.until));
            }
        }
        // Only the first MAX_SIGNALS entries in insertion order are published.
        List<NetworkView.Signal> next = visible.values().stream().limit(MAX_SIGNALS).toList();
        // Record equality means a recompute with identical content does not bump the revision.
        if (!next.equals(state.visible)) {
            state.visible = next;
            state.revision++;
            // The tick handler consumes dirty and pushes the change to the traffic views.
            state.dirty = true;
        }
        state.calculatedTick = now;
        state.changed = false;
    }

    static List<NetworkView.Signal> snapshot(ServerLevel level, List<NetworkView.Node> nodes) {
        State state = STATES.get(level);
        if (state == null) return List.of();
        collect(level, state);
        // Only signals with both ends among the given nodes are returned.
        Set<UUID> ids = new HashSet<>();
        nodes.forEach(node -> ids.add(node.id()));
        return state.visible.stream()
                .filter(signal -> ids.contains(signal.from()) && ids.contains(signal.to()))
                .toList();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Work happens only on game ticks divisible by 4. TerminalControlData is refreshed
            // first, so its updates are included in this collect.
            if (level.getGameTime() % 4L != 0L) continue;
            TerminalControlData.get(level).refreshSignalTraffic(level);
            State state = STATES.get(level);
            if (state == null) continue;
            collect(level, state);
            if (state.dirty) {
                state.dirty = false;
                SupervisionData.get(level).refreshTrafficViews(level);
            }
        }
    }

    private record Command(UUID owner, UUID from, UUID to) {}
    private record Held(NetworkView.SignalKind kind, long since, long until, long expires) {}
    private record Hop(UUID from, int fromSlot, UUID to, int toSlot, int channel) {}

    /**
     * pulses and held are insertion-ordered, so the caps evict their oldest entries. visible is
     * the last published list and revision its counter. dirty marks a pending view refresh and
     * changed a pending recompute.
     */
    private static final class State {
        final Map<Hop, NetworkView.Signal> pulses = new LinkedHashMap<>();
        final Map<Command, Held> held = new LinkedHashMap<>();
        List<NetworkView.Signal> visible = List.of();
        long revision;
        long calculatedTick = Long.MIN_VALUE;
        boolean dirty;
        boolean changed;
    }

    private SignalTraffic() {}
}
