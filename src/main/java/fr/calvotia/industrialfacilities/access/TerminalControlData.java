/*
 * Keeps per-level saved state for control terminals: the links each button or lockdown circuit
 * holds, the door-open requests a button press creates, and the lock state derived from engaged
 * lockdown circuits. Link edits, toggles and frequency changes go through changed(). It rebuilds
 * the locked, emitters and lockedReaderSites sets from the circuits, resyncs terminals whose lock
 * state flipped, updates affected emitters, prunes stale requests and refreshes signal traffic.
 * Door state is read through blocksDoor and buttonOpenUntil, which consult those sets on each
 * call. Instances should come from get() so that the first access rebuilds locks with the
 * frequency network available.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorManager;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;
import fr.calvotia.industrialfacilities.supervision.NetworkView;
import fr.calvotia.industrialfacilities.supervision.SignalTraffic;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class TerminalControlData extends SavedData {
    /**
     * Cap on stored links per circuit; link() refuses to add past it and load() drops any extra
     * rows.
     */
    static final int MAX_LINKS = 64;
    /**
     * One door-open request: the button circuit that made it, the linked target it went through,
     * and the registry id of the reader for reader targets (null for direct door targets). Record
     * equality lets the per-door HashSet collapse repeated identical presses.
     */
    private record Pulse(UUID button, Target target, UUID code) {}

    /**
     * Key for lockedReaderSites: a block position plus owner, so a reader is matched by where it
     * stands and whom it belongs to rather than only by instance id.
     */
    private record ReaderSite(BlockPos position, UUID owner) {}

    /**
     * State for one control terminal, keyed by its instance id in circuits. Lockdown circuits are
     * active while on is true; button circuits are active while until, a game tick, is later than
     * now. links holds only explicitly stored links; frequency peers are merged in by targets().
     */
    private static final class Circuit {
        final BlockPos position;
        final UUID owner;
        final boolean lockdown;
        /**
         * LinkedHashSet keeps links in the order they were added, for targets() and for saving.
         */
        final Set<Target> links = new LinkedHashSet<>();
        /**
         * Only toggle() flips on; press() sets until, and rebuildLocks resets it to 0 when a
         * button terminal is locked.
         */
        boolean on;
        long until;

        Circuit(BlockPos position, UUID owner, boolean lockdown) {
            // Stored immutable because circuit() compares it with the terminal's current position;
            // a circuit whose terminal moved is ignored.
            this.position = position.immutable();
            this.owner = owner;
            this.lockdown = lockdown;
        }
    }

    /**
     * Keyed by control terminal instance id.
     */
    private final Map<UUID, Circuit> circuits = new HashMap<>();
    /**
     * Pending door-open requests keyed by door instance id.
     */
    private final Map<UUID, Set<Pulse>> requests = new HashMap<>();
    /**
     * Instance ids locked by an engaged lockdown circuit, mapped to the link target that locked
     * them; derived by rebuildLocks and never saved.
     */
    private final Map<UUID, Target> locked = new HashMap<>();
    /**
     * Emitter targets of engaged lockdown circuits; powers() tests membership.
     */
    private final Set<Target> emitters = new HashSet<>();
    /**
     * Reader sites locked through a locked terminal, with the instance ids locked there, so
     * blocksDoor can also match readers by position and owner.
     */
    private final Map<ReaderSite, Set<UUID>> lockedReaderSites = new HashMap<>();
    /**
     * Not saved, so each loaded instance rebuilds locks once with the frequency network on its
     * first get().
     */
    private boolean frequencyInitialized;
    /**
     * cameraDoors and camerasByDoor are inverse indexes kept in step by recordCameraDoors and
     * forgetDoor; cameraDoors values are immutable copies.
     */
    private final Map<UUID, Set<UUID>> cameraDoors = new HashMap<>();
    private final Map<UUID, Set<UUID>> camerasByDoor = new HashMap<>();

    /**
     * Loads or creates the level's data under "industrial_terminal_controls". load() has no level
     * and rebuilds only from stored links, so the first get() rebuilds again with the level to
     * include frequency peers.
     */
    public static TerminalControlData get(ServerLevel level) {
        TerminalControlData data = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                TerminalControlData::new, TerminalControlData::load), "industrial_terminal_controls");
        if (!data.frequencyInitialized) {
            data.frequencyInitialized = true;
            data.rebuildLocks(level);
        }
        return data;
    }

    public boolean locked(UUID terminal) {
        return locked.containsKey(terminal);
    }

    /**
     * A door is blocked when lockdown has locked it directly, a camera recorded against it, a
     * reader or camera terminal sending to it on the frequency network (by id or by locked reader
     * site), or a registered reader in this dimension within range whose site is locked.
     */
    public boolean blocksDoor(ServerLevel level, IndustrialDoorEntity door) {
        UUID doorId = door.doorInstanceId;
        // lockedReaderSites is only filled alongside locked, so an empty locked map means nothing
        // can block.
        if (doorId == null || locked.isEmpty()) return false;
        if (locked(doorId)) return true;
        FrequencyNetwork network = FrequencyNetwork.get(level);
        // Camera locks only block doors for which network.legacy(camera, door) also holds.
        for (UUID camera : camerasByDoor.getOrDefault(doorId, Set.of()))
            if (locked(camera) && network.legacy(camera, doorId)) return true;
        for (FrequencyEndpoint peer : network.senders(level, doorId)) {
            if ((peer.type().reader() || peer.type() == FrequencyEndpoint.Type.CAMERA_TERMINAL)
                    && (locked(peer.id())
                    || lockedReaderSites.getOrDefault(
                            new ReaderSite(peer.pos(), peer.owner()), Set.of()).contains(peer.id()))) return true;
        }
        if (lockedReaderSites.isEmpty()) return false;
        String dimension = level.dimension().location().toString();
        // A reader with a null instanceId matches any instance at a locked site; otherwise its own
        // instance must be in the site's set.
        return AccessDoorService.readers(level, doorId).stream().anyMatch(reader -> dimension.equals(reader.dimension)
                && TerminalLinks.inRange(reader.position, door.getBlockPos())
                && Optional.ofNullable(lockedReaderSites.get(
                        new ReaderSite(reader.position, reader.owner))).filter(instances
                        -> reader.instanceId == null || instances.contains(reader.instanceId)).isPresent());
    }

    /**
     * Replaces the door set a camera is recorded against and updates the inverse map; an unchanged
     * set returns without marking dirty, and an empty set removes the camera. Example: moving a
     * camera from {A,B} to {B} removes it from camerasByDoor[A] and B, dropping A's entry once
     * empty, then re-adds it under B.
     */
    public void recordCameraDoors(UUID camera, Set<UUID> doors) {
        Set<UUID> previous = cameraDoors.getOrDefault(camera, Set.of());
        if (previous.equals(doors)) return;
        for (UUID door : previous) {
            Set<UUID> cameras = camerasByDoor.get(door);
            // Door entries are removed once their last camera leaves, so camerasByDoor holds no
            // empty sets.
            if (cameras != null && cameras.remove(camera) && cameras.isEmpty()) camerasByDoor.remove(door);
        }
        if (doors.isEmpty()) cameraDoors.remove(camera);
        else {
            cameraDoors.put(camera, Set.copyOf(doors));
            for (UUID door : doors) camerasByDoor.computeIfAbsent(door, id -> new HashSet<>()).add(camera);
        }
        setDirty();
    }

    /**
     * Matches the three-argument form used for emitter targets, so instance id and current
     * position must both agree.
     */
    public boolean powers(SignalEmitterEntity emitter) {
        return emitters.contains(new Target(emitter.instanceId, emitter.getBlockPos(), true));
    }

    /**
     * Client-side entities get an empty set. A circuit whose terminal moved or changed creator
     * contributes no stored links, but frequency peers are still added.
     */
    public Set<Target> links(ControlTerminalEntity terminal) {
        if (terminal.getLevel() instanceof ServerLevel level) {
            Circuit circuit = circuit(terminal);
            return targets(level, terminal.instanceId, terminal.lockdown(),
                    circuit == null ? Set.of() : circuit.links);
        }
        return Set.of();
    }

    /**
     * Merges stored links with the terminal's frequency peers. Stored links survive only while
     * network.legacy(id, target) holds. Door peers become direct door targets; other peers are
     * kept by circuit kind: lockdown circuits take terminal types except LOCKDOWN plus emitters,
     * button circuits take reader types only. With a null level, as during load, stored links are
     * returned unfiltered.
     */
    private Set<Target> targets(ServerLevel level, UUID id, boolean lockdown, Set<Target> existing) {
        LinkedHashSet<Target> result = new LinkedHashSet<>();
        if (level == null) {
            result.addAll(existing);
            return result;
        }
        FrequencyNetwork network = FrequencyNetwork.get(level);
        // Stored links come first; a frequency peer equal to one is not duplicated by the set.
        for (Target target : existing) if (network.legacy(id, target.id)) result.add(target);
        for (FrequencyEndpoint peer : network.peers(level, id)) {
            FrequencyEndpoint.Type type = peer.type();
            if (type == FrequencyEndpoint.Type.DOOR)
                result.add(new Target(peer.id(), peer.pos(), false, true));
            else if ((lockdown ? (type.terminal() && type != FrequencyEndpoint.Type.LOCKDOWN)
                            || type == FrequencyEndpoint.Type.EMITTER : type.reader()))
                result.add(new Target(peer.id(), peer.pos(), type == FrequencyEndpoint.Type.EMITTER));
        }
        return result;
    }

    private Set<Target> targets(ServerLevel level, UUID id, Circuit circuit) {
        return targets(level, id, circuit.lockdown, circuit.links);
    }

    /**
     * Frequency network changes recompute locks and traffic exactly like a local link change.
     */
    public void frequencyChanged(ServerLevel level) { changed(level); }

    /**
     * Example: a button circuit with until 1100 is on at tick 1099 and off at 1100.
     */
    public boolean on(ControlTerminalEntity terminal, long now) {
        Circuit circuit = circuit(terminal);
        return circuit != null && !locked(terminal.instanceId)
                && (circuit.lockdown ? circuit.on : circuit.until > now);
    }

    /**
     * Returns the end tick only for an active, unlocked button circuit; lockdown circuits have no
     * end and report 0.
     */
    public long activationUntil(ControlTerminalEntity terminal, long now) {
        Circuit circuit = circuit(terminal);
        return circuit == null || circuit.lockdown || locked(terminal.instanceId)
                || circuit.until <= now ? 0 : circuit.until;
    }

    /**
     * A stored circuit is used only while the terminal sits at the same position with the same
     * creator, so a moved or replaced terminal does not inherit links.
     */
    private Circuit circuit(ControlTerminalEntity terminal) {
        Circuit circuit = circuits.get(terminal.instanceId);
        return circuit != null && circuit.position.equals(terminal.getBlockPos())
                && circuit.owner.equals(terminal.creator) ? circuit : null;
    }

    /**
     * Only plain access terminals count as readers: encoders, banks and control terminals are
     * excluded.
     */
    public static boolean reader(AccessTerminalEntity terminal) {
        return terminal != null && !terminal.encoder && !terminal.bank
                && !(terminal instanceof ControlTerminalEntity);
    }

    /**
     * Returns the access terminal a link target points to, or null if the target is not a
     * terminal, its chunk is not loaded, or the entity there has a different position, instance id
     * or creator.
     */
    public static AccessTerminalEntity terminalAt(ServerLevel level, Target target, UUID owner) {
        if (!target.terminal() || !TerminalLinks.loaded(level, target.position)) return null;
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(
                level, target.position);
        return terminal != null && terminal.getBlockPos().equals(target.position)
                && target.id.equals(terminal.instanceId) && owner.equals(terminal.creator)
                ? terminal : null;
    }

    /**
     * Same checks as terminalAt for emitter targets, reading the block entity directly.
     */
    public static SignalEmitterEntity emitterAt(ServerLevel level, Target target, UUID owner) {
        return target.emitter && TerminalLinks.loaded(level, target.position)
                && level.getBlockEntity(target.position) instanceof SignalEmitterEntity emitter
                && target.id.equals(emitter.instanceId) && owner.equals(emitter.creator) ? emitter : null;
    }

    /**
     * A target is reachable either through a frequency connection to the device now at its
     * position, or by being in range and resolving to a matching device owned by the source's
     * creator.
     */
    static boolean available(ServerLevel level, ControlTerminalEntity source, Target target) {
        FrequencyEndpoint peer = FrequencyEndpoint.resolve(level, target.position);
        if (peer != null && peer.id().equals(target.id)
                && FrequencyNetwork.get(level).connected(level, source.instanceId, target.id))
            return true;
        if (!TerminalLinks.inRange(source.getBlockPos(), target.position)) return false;
        return target.emitter ? emitterAt(level, target, source.creator) != null
                : terminalAt(level, target, source.creator) != null;
    }

    /**
     * Removes one stored link to the device with this id and position, but only while that device
     * cannot be reached, and returns a message key. Links that exist only through the frequency
     * network are not in circuit.links and give device_not_linked.
     */
    String unlinkOffline(ServerLevel level, ControlTerminalEntity terminal, UUID id, BlockPos position) {
        Circuit circuit = circuit(terminal);
        if (circuit != null) {
            Iterator<Target> targets = circuit.links.iterator();
            while (targets.hasNext()) {
                Target target = targets.next();
                if (!target.id.equals(id) || !target.position.equals(position)) continue;
                // A reachable device keeps its link; this path only removes links to devices that
                // are currently offline.
                if (available(level, terminal, target)) return "device_back_online";
                targets.remove();
                changed(level);
                return "device_unlinked";
            }
        }
        return "device_not_linked";
    }

    /**
     * Toggles a stored link from the source control terminal to the device at position and returns
     * a message key. Button terminals can link only reader terminals; lockdown terminals can link
     * any access terminal or a signal emitter; the device must share the source's creator.
     */
    public String link(ServerLevel level, ControlTerminalEntity source, BlockPos position) {
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(level, position);
        Target target;
        if (terminal != null && source.creator.equals(terminal.creator)
                && (source.lockdown() || reader(terminal))) {
            target = new Target(terminal.instanceId, terminal.getBlockPos(), false);
        } else if (source.lockdown()
                && level.getBlockEntity(position) instanceof SignalEmitterEntity emitter
                && source.creator.equals(emitter.creator)) {
            target = new Target(emitter.instanceId, position.immutable(), true);
        } else return source.lockdown() ? "invalid_lock_target" : "invalid_button_target";
        if (target.id.equals(source.instanceId)) return "self_link";
        if (!TerminalLinks.inRange(source.getBlockPos(), target.position)) return "too_far";
        // The circuit takes the source's current lockdown mode; a link refused below still leaves
        // this possibly empty circuit stored.
        Circuit circuit = circuits.computeIfAbsent(source.instanceId, id -> new Circuit(
                source.getBlockPos(), source.creator, source.lockdown()));
        // Relinking the same device removes it, acting as a toggle; this comes before the size cap
        // so a full circuit can still unlink.
        if (circuit.links.remove(target)) { changed(level); return "unlinked"; }
        if (circuit.links.size() >= MAX_LINKS) return "too_many";
        // A lockdown-to-lockdown link is refused if the target already reaches the source, since
        // it would close a cycle. Example: A links B and B links C; linking C to A is refused
        // because reaches(A, C) walks A, B, C.
        if (source.lockdown() && terminal instanceof ControlTerminalEntity control
                && control.lockdown() && reaches(target.id, source.instanceId)) return "loop";
        circuit.links.add(target);
        changed(level);
        return "linked";
    }

    /**
     * Breadth-first walk over the stored links of lockdown circuits only, skipping emitter
     * targets, true once destination is dequeued. Frequency peers are not followed.
     */
    private boolean reaches(UUID start, UUID destination) {
        Set<UUID> seen = new HashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        pending.add(start);
        while (!pending.isEmpty()) {
            UUID endpoint = pending.removeFirst();
            if (endpoint.equals(destination)) return true;
            Circuit circuit = circuits.get(endpoint);
            // The destination test runs before seen.add, so revisits still match it but are never
            // expanded twice.
            if (!seen.add(endpoint) || circuit == null || !circuit.lockdown) continue;
            for (Target target : circuit.links) if (!target.emitter) pending.add(target.id);
        }
        return false;
    }

    /**
     * Flips a lockdown circuit on or off, creating it as a lockdown circuit if absent, and returns
     * the new state; changed() then rebuilds locks from it.
     */
    public boolean toggle(ServerLevel level, ControlTerminalEntity terminal) {
        Circuit circuit = circuits.computeIfAbsent(terminal.instanceId, id ->
                new Circuit(terminal.getBlockPos(), terminal.creator, true));
        circuit.on = !circuit.on;
        changed(level);
        return circuit.on;
    }

    /**
     * For every unlocked linked target, records a request for each door it may open; if any
     * request is accepted it sets the circuit's active window and refreshes traffic. Returns false
     * with no links, when the terminal is locked, or when every door refused.
     */
    public boolean press(ServerLevel level, ControlTerminalEntity terminal) {
        Set<Target> linked = links(terminal);
        if (linked.isEmpty() || locked(terminal.instanceId)) return false;
        Circuit circuit = circuits.computeIfAbsent(terminal.instanceId, id ->
                new Circuit(terminal.getBlockPos(), terminal.creator, false));
        long now = level.getGameTime();
        // Stale requests are dropped before new ones are added, judged against the old until.
        removeExpired(level, now);
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        boolean opened = false;
        for (Target target : linked) {
            if (locked(target.id)) continue;
            if (target.door) {
                IndustrialDoorEntity door = AccessDoorService.resolveDoor(
                        level, target.position);
                if (door == null || !target.position.equals(door.getBlockPos())
                        || !target.id.equals(door.doorInstanceId)) continue;
                opened |= requestDoor(level, terminal.instanceId, target, null, door);
                continue;
            }
            FrequencyEndpoint peer = FrequencyEndpoint.resolve(level, target.position);
            // A frequency-connected target must belong to the peer's owner; otherwise it must
            // belong to the circuit owner.
            UUID owner = peer != null && FrequencyNetwork.get(level)
                    .connected(level, terminal.instanceId, target.id) ? peer.owner() : circuit.owner;
            AccessTerminalEntity reader = terminalAt(level, target, owner);
            if (!reader(reader) || reader.terminalId == null) continue;
            AccessRegistry.Entry entry = registry.find(reader.terminalId);
            // The registry entry must resolve to this very loaded reader, so an entry for another
            // block does not authorise doors.
            if (TerminalLinks.loadedReader(level, entry) != reader) continue;
            for (AccessRegistry.DoorLink link : AccessDoorService.doors(level, entry)) {
                if (!TerminalLinks.admissible(level, target.position, target.id, link)) continue;
                IndustrialDoorEntity door = TerminalLinks.loadedDoor(level, link);
                if (door != null) opened |= requestDoor(level, terminal.instanceId, target, entry.id, door);
            }
        }
        // 20 game ticks per second: 5 seconds pressed at tick 1000 gives until 1100. All pending
        // requests from this button share this one end tick.
        if (opened) { circuit.until = now + terminal.seconds() * 20L; setDirty(); refreshSignalTraffic(level); }
        return opened;
    }

    /**
     * Adds a pulse for the door unless lockdown blocks it or its fire alarm is active; identical
     * pulses collapse in the set.
     */
    private boolean requestDoor(ServerLevel level, UUID button, Target target,
                                UUID readerCode, IndustrialDoorEntity door) {
        if (blocksDoor(level, door) || IndustrialDoorManager.fireAlarmActive(level, door)) return false;
        requests.computeIfAbsent(door.doorInstanceId, id -> new HashSet<>())
                .add(new Pulse(button, target, readerCode));
        return true;
    }


    /**
     * Recomputes, for every circuit, the emissions it should show and hands them to SignalTraffic.
     * Locked or inactive circuits get an empty set. Active lockdown circuits emit LOCKDOWN to
     * every linked target; active button circuits emit OPEN for each still-valid request, plus
     * reader-to-door OPEN for terminal targets. Lockdown emissions pass Long.MAX_VALUE as their
     * end, button emissions the circuit's until.
     */
    public void refreshSignalTraffic(ServerLevel level) {
        long now = level.getGameTime();
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        String dimension = level.dimension().location().toString();
        for (var circuitEntry : circuits.entrySet()) {
            UUID endpoint = circuitEntry.getKey();
            Circuit circuit = circuitEntry.getValue();
            LinkedHashSet<SignalTraffic.Emission> emissions = new LinkedHashSet<>();
            if (locked(endpoint) || (circuit.lockdown ? !circuit.on : circuit.until <= now)) {
                SignalTraffic.maintainAll(level, endpoint, emissions, circuit.lockdown ? Long.MAX_VALUE : circuit.until);
                continue;
            }
            var linked = targets(level, endpoint, circuit);
            if (circuit.lockdown) {
                for (Target target : linked) emissions.add(new SignalTraffic.Emission(
                        endpoint, target.id, NetworkView.SignalKind.LOCKDOWN));
            } else for (var request : requests.entrySet()) for (Pulse pulse : request.getValue()) {
                Target target = pulse.target;
                // Only requests made by this button, through a target it still links and that is
                // not locked, produce traffic.
                if (!endpoint.equals(pulse.button) || !linked.contains(target) || locked(target.id)) continue;
                AccessRegistry.DoorLink link = null;
                if (target.door) {
                    // A direct door pulse applies only to the door it names.
                    if (target.id.equals(request.getKey()))
                        link = new AccessRegistry.DoorLink(dimension, target.position, target.id);
                } else {
                    AccessRegistry.Entry reader = registry.find(pulse.code);
                    // Same checks as buttonOpenUntil: the reader registered under the pulse's code
                    // must be at the target's position in this dimension and share the circuit
                    // owner unless frequency-connected.
                    if (reader == null || !reader.position.equals(target.position)
                            || !reader.dimension.equals(dimension)
                            || (!reader.owner.equals(circuit.owner)
                            && !FrequencyNetwork.get(level).connected(level, endpoint, target.id))) continue;
                    link = AccessDoorService.doors(level, reader).stream()
                            .filter(door -> door.instance().equals(request.getKey())
                                    && TerminalLinks.admissible(
                                            level, reader.position, target.id, door))
                            .findFirst().orElse(null);
                }
                if (link == null) continue;
                // Doors in unloaded chunks cannot be checked for lockdown or alarms, so their
                // emission is kept.
                if (TerminalLinks.loaded(level, link.position())) {
                    IndustrialDoorEntity door = TerminalLinks.loadedDoor(level, link);
                    if (door == null || blocksDoor(level, door)
                            || IndustrialDoorManager.fireAlarmActive(level, door)) continue;
                }
                emissions.add(new SignalTraffic.Emission(endpoint, target.id, NetworkView.SignalKind.OPEN));
                if (target.terminal()) emissions.add(new SignalTraffic.Emission(
                        target.id, link.instance(), NetworkView.SignalKind.OPEN));
            }
            SignalTraffic.maintainAll(level, endpoint, emissions,
                    circuit.lockdown ? Long.MAX_VALUE : circuit.until);
        }
    }

    /**
     * True while the latest valid request end tick for this door lies in the future.
     */
    public boolean buttonRequests(ServerLevel level, IndustrialDoorEntity door) {
        return buttonOpenUntil(level, door) > level.getGameTime();
    }

    /**
     * Returns the latest until among valid requests for this door, or 0. Pulses whose button
     * circuit is gone, expired or no longer links the target are pruned first, marking dirty only
     * if any were removed. A remaining pulse counts only if neither button nor target is locked
     * and it still points at this door, directly by id and position or through a matching registry
     * entry and admissible door link.
     */
    public long buttonOpenUntil(ServerLevel level, IndustrialDoorEntity door) {
        Set<Pulse> candidates = requests.get(door.doorInstanceId);
        if (candidates == null) return 0;
        if (candidates.removeIf(pulse -> {
            Circuit source = circuits.get(pulse.button);
            return source == null || source.until <= level.getGameTime()
                    || !targets(level, pulse.button, source).contains(pulse.target);
        })) {
            if (candidates.isEmpty()) requests.remove(door.doorInstanceId);
            setDirty();
        }

        long until = 0;
        for (Pulse pulse : candidates) {
            Circuit source = circuits.get(pulse.button);
            // Pruning above removed pulses without a circuit, so source is non-null here.
            if (locked(pulse.button) || locked(pulse.target.id)) continue;
            if (pulse.target.door) {
                if (pulse.target.id.equals(door.doorInstanceId)
                        && pulse.target.position.equals(door.getBlockPos()))
                    until = Math.max(until, source.until);
                continue;
            }
            AccessRegistry.Entry entry = AccessRegistry.get(level.getServer())
                    .find(pulse.code);
            if (entry == null || !entry.position.equals(pulse.target.position)) continue;
            if (!entry.owner.equals(source.owner)
                    && !FrequencyNetwork.get(level).connected(level, pulse.button, pulse.target.id))
                continue;
            if (!entry.dimension.equals(level.dimension().location().toString())) continue;
            if (AccessDoorService.doors(level, entry).stream()
                    .anyMatch(link -> link.instance().equals(door.doorInstanceId)
                            && link.position().equals(door.getBlockPos())
                            && TerminalLinks.admissible(
                                    level, entry.position, pulse.target.id, link)))
                until = Math.max(until, source.until);
        }
        return until;
    }

    /**
     * Marks dirty only if the door had pending requests.
     */
    void cancelDoorRequests(UUID door) {
        if (requests.remove(door) != null) setDirty();
    }

    /**
     * Stored camera sets are immutable copies, so each camera's set is rebuilt without the door.
     */
    public void forgetDoor(UUID door) {
        cancelDoorRequests(door);
        Set<UUID> cameras = camerasByDoor.remove(door);
        if (cameras == null) return;
        for (UUID camera : cameras) {
            Set<UUID> remaining = new HashSet<>(cameraDoors.getOrDefault(camera, Set.of()));
            remaining.remove(door);
            if (remaining.isEmpty()) cameraDoors.remove(camera);
            else cameraDoors.put(camera, Set.copyOf(remaining));
        }
        setDirty();
    }

    /**
     * Drops every stored link and ends the button window but keeps the circuit and its on flag; a
     * terminal whose circuit no longer matches is left alone.
     */
    public void clear(ServerLevel level, ControlTerminalEntity terminal) {
        Circuit circuit = circuit(terminal);
        if (circuit == null) return;
        circuit.links.clear();
        circuit.until = 0;
        changed(level);
    }

    /**
     * Forgets an endpoint: its signal traffic, camera record, own circuit, and stored links other
     * circuits hold to it. Locks are recomputed only if a circuit or link actually went away.
     */
    public void remove(ServerLevel level, UUID endpoint) {
        SignalTraffic.stopOrigin(level, endpoint);
        recordCameraDoors(endpoint, Set.of());
        boolean changed = circuits.remove(endpoint) != null;
        for (Circuit circuit : circuits.values()) changed |= circuit
                .links.removeIf(target -> target.id.equals(endpoint));
        if (changed) changed(level);
    }

    /**
     * Drops pulses whose button circuit is gone, expired at now, or no longer links the target,
     * then removes door entries left empty.
     */
    private void removeExpired(ServerLevel level, long now) {
        for (Set<Pulse> pulses : requests.values()) pulses.removeIf(pulse -> {
            Circuit source = circuits.get(pulse.button);
            return source == null || source.until <= now
                    || !targets(level, pulse.button, source).contains(pulse.target);
        });
        requests.values().removeIf(Set::isEmpty);
    }

    /**
     * Snapshots the lock and emitter sets before rebuilding, then syncs only terminals whose lock
     * state flipped and updates power on emitters that were or now are driven, so both switch-on
     * and switch-off reach them.
     */
    private void changed(ServerLevel level) {
        Set<Target> refresh = new HashSet<>(emitters);
        Set<Target> previouslyLocked = new HashSet<>(locked.values());
        rebuildLocks(level);
        // Targets locked before and after are removed from previouslyLocked without a sync,
        // leaving only newly unlocked ones for the next loop.
        for (Target target : locked.values())
            if (!previouslyLocked.remove(target)) syncTerminal(level, target);
        for (Target target : previouslyLocked) syncTerminal(level, target);
        refresh.addAll(emitters);
        for (Target target : refresh) if (TerminalLinks.loaded(level, target.position)
                && level.getBlockEntity(target.position) instanceof SignalEmitterEntity emitter
                && target.id.equals(emitter.instanceId)) emitter.updatePower();
        removeExpired(level, level.getGameTime());
        refreshSignalTraffic(level);
        setDirty();
    }

    /**
     * Syncs only when the entity at the position still carries the target's instance id.
     */
    private static void syncTerminal(ServerLevel level, Target target) {
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(level, target.position);
        if (terminal != null && target.id.equals(terminal.instanceId)) terminal.sync();
    }

    /** Propagates lockdown state through lockdown circuits in dependency order, so a locked circuit cannot lock others. */
    private void rebuildLocks(ServerLevel level) {
        // All derived sets start empty; only engaged lockdown circuits below refill them.
        locked.clear();
        emitters.clear();
        lockedReaderSites.clear();
        // In-degree per lockdown circuit: how many lockdown circuits link to it as a terminal
        // target. Button circuits never enter this map, so links to them are not counted.
        Map<UUID, Integer> incoming = new HashMap<>();
        circuits.forEach((id, circuit) -> { if (circuit.lockdown) incoming.put(id, 0); });
        Map<UUID, Set<Target>> linked = new HashMap<>();
        // Targets are computed once here; with a null level they are only the stored links.
        circuits.forEach((id, circuit) -> linked.put(id, targets(level, id, circuit)));
        incoming.keySet().forEach(id -> {
            for (Target target : linked.get(id)) if (target.terminal())
                incoming.computeIfPresent(target.id, (terminal, value) -> value + 1);
        });
        ArrayDeque<UUID> ready = new ArrayDeque<>();
        // A circuit is processed only after every lockdown circuit linking to it, so its locked
        // state is final before it acts. Circuits in a cycle never reach zero and lock nothing.
        // Example: A links B, both on: A runs first and locks B, so B is not engaged.
        incoming.forEach((id, value) -> { if (value == 0) ready.add(id); });
        while (!ready.isEmpty()) {
            UUID id = ready.removeFirst();
            Circuit circuit = circuits.get(id);
            boolean engaged = circuit.on && !locked(id);
            for (Target target : linked.get(id)) {
                // An engaged circuit powers its emitters and locks every other target, doors
                // included; terminal targets also lock their reader site.
                if (engaged && target.emitter) emitters.add(target);
                if (engaged && !target.emitter) {
                    locked.put(target.id, target);
                    if (target.terminal()) blockReaderSite(level, id, target, circuit.owner);
                }
                // In-degree drops even when the circuit is not engaged, so downstream circuits
                // still get their turn.
                if (target.terminal()) {
                Integer value = incoming.computeIfPresent(target.id,
                        (terminal, count) -> count - 1);
                if (value != null && value == 0) ready.add(target.id);
                }
            }
        }
        // A locked button circuit loses its active window, and its reader targets are locked by
        // site too.
        for (UUID id : locked.keySet()) {
            Circuit circuit = circuits.get(id);
            if (circuit != null && !circuit.lockdown) {
                circuit.until = 0;
                for (Target reader : linked.get(id)) {
                    if (reader.terminal()) blockReaderSite(level, id, reader, circuit.owner);
                }
            }
        }
        // Requests through a now-locked target are discarded.
        for (Set<Pulse> pulses : requests.values())
            pulses.removeIf(pulse -> locked(pulse.target.id));
    }

    /**
     * The site owner is the owner of the matching frequency peer when one exists, otherwise the
     * circuit owner; with a null level only the circuit owner is used.
     */
    private void blockReaderSite(ServerLevel level, UUID source, Target target, UUID owner) {
        if (level != null) owner = FrequencyNetwork.get(level).peers(level, source).stream()
                .filter(device -> device.id().equals(target.id)).findFirst()
                .map(FrequencyEndpoint::owner).orElse(owner);
        lockedReaderSites.computeIfAbsent(
                new ReaderSite(target.position, owner),
                site -> new HashSet<>()).add(target.id);
    }

    /**
     * DirectDoor is written only when true; readTarget reads a missing boolean as false, giving a
     * non-door target.
     */
    private static CompoundTag writeTarget(Target target) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", target.id);
        tag.putLong("Position", target.position.asLong());
        tag.putBoolean("Emitter", target.emitter);
        if (target.door) tag.putBoolean("DirectDoor", true);
        return tag;
    }

    private static Target readTarget(CompoundTag tag) {
        return new Target(tag.getUUID("Id"), BlockPos.of(tag.getLong("Position")),
                tag.getBoolean("Emitter"), tag.getBoolean("DirectDoor"));
    }

    /**
     * Derived lock sets are not written; they are rebuilt on load.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag rows = new ListTag();
        circuits.forEach((id, circuit) -> {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", id);
            row.putUUID("Owner", circuit.owner);
            row.putLong("Position", circuit.position.asLong());
            row.putBoolean("Lockdown", circuit.lockdown);
            row.putBoolean("On", circuit.on);
            row.putLong("Until", circuit.until);
            ListTag links = new ListTag();
            for (Target target : circuit.links) links.add(writeTarget(target));
            row.put("Links", links);
            rows.add(row);
        });
        tag.put("Circuits", rows);
        ListTag pulses = new ListTag();
        requests.forEach((door, entries) -> {
            for (Pulse pulse : entries) {
                CompoundTag row = writeTarget(pulse.target);
                row.putUUID("Door", door);
                row.putUUID("Button", pulse.button);
                // Direct door pulses carry a null code, so the tag is omitted for them.
                if (pulse.code != null) row.putUUID("Code", pulse.code);
                pulses.add(row);
            }
        });
        tag.put("Requests", pulses);
        ListTag cameraRows = new ListTag();
        cameraDoors.forEach((terminal, doors) -> {
            CompoundTag row = new CompoundTag();
            row.putUUID("Terminal", terminal);
            ListTag list = new ListTag();
            for (UUID door : doors) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Door", door);
                list.add(entry);
            }
            row.put("Doors", list);
            cameraRows.add(row);
        });
        tag.put("CameraDoors", cameraRows);
        return tag;
    }

    /**
     * Skips malformed rows. Links are capped at MAX_LINKS and self or out-of-range links are
     * dropped. Request rows need door, button and target ids, plus a code unless they are direct
     * door requests.
     */
    static TerminalControlData load(CompoundTag tag, HolderLookup.Provider registries) {
        TerminalControlData data = new TerminalControlData();
        for (Tag item : tag.getList("Circuits", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) item;
            if (!row.hasUUID("Id") || !row.hasUUID("Owner")) continue;
            Circuit circuit = new Circuit(BlockPos.of(row.getLong("Position")),
                    row.getUUID("Owner"), row.getBoolean("Lockdown"));
            circuit.on = row.getBoolean("On");
            circuit.until = row.getLong("Until");
            for (Tag entry : row.getList("Links", Tag.TAG_COMPOUND)) {
            CompoundTag target = (CompoundTag) entry;
            if (target.hasUUID("Id") && circuit.links.size() < MAX_LINKS) {
                Target link = readTarget(target);
                // Applies the same self-link and range rules that link() enforces.
                if (!link.id.equals(row.getUUID("Id"))
                        && TerminalLinks.inRange(circuit.position, link.position))
                    circuit.links.add(link);
            }
            }
            data.circuits.put(row.getUUID("Id"), circuit);
        }
        for (Tag item : tag.getList("Requests", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) item;
            if (!row.hasUUID("Door") || !row.hasUUID("Button") || !row.hasUUID("Id")
                    || (!row.getBoolean("DirectDoor") && !row.hasUUID("Code"))) continue;
            data.requests.computeIfAbsent(row.getUUID("Door"), id -> new HashSet<>())
                    .add(new Pulse(row.getUUID("Button"), readTarget(row),
                            row.hasUUID("Code") ? row.getUUID("Code") : null));
        }
        for (Tag item : tag.getList("CameraDoors", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) item;
            if (!row.hasUUID("Terminal")) continue;
            Set<UUID> doors = new HashSet<>();
            for (Tag raw : row.getList("Doors", Tag.TAG_COMPOUND)) {
                CompoundTag door = (CompoundTag) raw;
                if (door.hasUUID("Door")) doors.add(door.getUUID("Door"));
            }
            // Goes through recordCameraDoors so the inverse index is rebuilt too; empty door lists
            // leave no entry.
            data.recordCameraDoors(row.getUUID("Terminal"), doors);
        }
        // With no level, locks come only from stored links until get() rebuilds with the level.
        data.rebuildLocks(null);
        return data;
    }

    /**
     * A device instance at a position, flagged as emitter or direct door; otherwise it is an
     * access terminal. Equality covers all four fields.
     */
    public record Target(UUID id, BlockPos position, boolean emitter, boolean door) {
        public Target(UUID id, BlockPos position, boolean emitter) { this(id, position, emitter, false); }
        public boolean terminal() { return !emitter && !door; }
        public String kind() { return door ? "door" : emitter ? "emitter" : "terminal"; }
    }
}
