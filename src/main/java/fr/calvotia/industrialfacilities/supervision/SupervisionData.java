/*
 * Keeps, for each world level, which access terminals belong to which owner-scoped sectors, the
 * supervision consoles and the displays bound to them, and each console's per-sector drawing data
 * (node placements, wire bends, sockets and joins), plus owner aliases and a capped status history
 * per sector. A console's view is built on demand, either from the frequency network when that
 * network reports the console as migrated, or from the saved terminal assignments joined with the
 * access registry. Both paths inspect live block entities for status, log status changes into the
 * shared history and pass the nodes to FrequencyTopology. view() then overlays only the saved
 * drawing data that still matches visible nodes and wires. Mutators call setDirty so the level's
 * data storage writes the data through save(), and load() rebuilds it, skipping entries that lack
 * their required ids.
 */
package fr.calvotia.industrialfacilities.supervision;

import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.access.AccessRegistry;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ControlTerminalEntity;
import fr.calvotia.industrialfacilities.access.KeypassData;
import fr.calvotia.industrialfacilities.access.KeypassTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalControlData;
import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterBlock;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Grouped supervision registry supplemented live by the global access graph. */
public final class SupervisionData extends SavedData {
    static final String DEFAULT_FREQUENCY_SECTOR = "Radio";
    /**
     * Each sector's journal keeps at most this many notices; log drops the oldest before adding
     * once the limit is reached, and load stops reading events past it.
     */
    private static final int HISTORY_LIMIT = 64;

    /**
     * Sector names are scoped by owner, so two owners can each use the same name; record equality
     * compares both owner and name.
     */
    record Sector(UUID owner, String name) {}
    /**
     * The current sector's name is the key that view, place, placeRoute, joinRoutes and
     * placeSocket use for per-sector data; sectors is the ordered list of names the console
     * offers.
     */
    record Console(
            UUID id, BlockPos pos, Sector sector, List<String> sectors, GraphLayout.Canvas canvas
    ) {
        /**
         * Consoles built without a canvas start on the default canvas.
         */
        Console(UUID id, BlockPos pos, Sector sector, List<String> sectors) {
            this(id, pos, sector, sectors, GraphLayout.Canvas.DEFAULT);
        }

        /**
         * Switches the shown sector while keeping the owner; it does not check that the name is
         * one of the listed sectors.
         */
        Console showing(String sector) {
            return new Console(id, pos, new Sector(this.sector.owner, sector), sectors, canvas);
        }

        /**
         * Returns this same instance when the old name is not listed, which lets the outer
         * renameSector detect real changes by identity. The current sector changes only when it
         * equals the old Sector exactly, and listed names are renamed in place so order is kept,
         * e.g. [A, B] renaming B to C gives [A, C].
         */
        Console renameSector(Sector before, Sector after) {
            if (!sectors.contains(before.name)) return this;
            return new Console(
                    id, pos, sector.equals(before) ? after : sector,
                    sectors.stream()
                            .map(name -> name.equals(before.name) ? after.name : name)
                            .toList(), canvas);
        }
    }
    /**
     * Kind selects how inspect titles and resolves the node; name holds a block translation key
     * for terminals, a reader or camera-link name, or an empty string for doors.
     */
    private record Target(UUID id, BlockPos pos, String kind, String name) {
        CompoundTag write() {
            var tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putLong("Pos", pos.asLong());
            tag.putString("Kind", kind);
            tag.putString("Name", name);
            return tag;
        }
        /**
         * Performs no checks, so callers must first confirm the Id exists; load does this for both
         * assignments and links.
         */
        static Target read(CompoundTag tag) {
            return new Target(tag.getUUID("Id"), BlockPos.of(tag.getLong("Pos")),
                    tag.getString("Kind"), tag.getString("Name"));
        }
    }
    /**
     * Reader is the terminal's terminalId, used by snapshot to find its access registry entry;
     * links are the targets most recently captured by refresh.
     */
    private record Terminal(
            Target target, Sector sector, UUID reader, List<Target> links) {}

    /** A display's world reference: its dimension and block position. */
    public record DisplayLocation(ResourceLocation dimension, BlockPos position) {
        /**
         * Writes into the caller's tag alongside other keys, so Display and LinkedDisplay entries
         * carry the location inline.
         */
        void write(CompoundTag tag) {
            tag.putString("Dimension", dimension.toString());
            tag.putLong("Position", position.asLong());
        }
        /**
         * A missing position, an empty dimension or an unparsable dimension all yield null, which
         * loadedDisplay then treats as a display that cannot be resolved.
         */
        static DisplayLocation read(CompoundTag tag) {
            if (!tag.contains("Position", Tag.TAG_LONG)
                    || tag.getString("Dimension").isEmpty()) return null;
            var dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
            return dimension == null ? null :
                    new DisplayLocation(dimension, BlockPos.of(tag.getLong("Position")));
        }
    }

    /** A saved link from a display to a console's supervision view, with the sector it shows. */
    record Display(
            UUID source, String sector, String name, DisplayLocation location, boolean manual
    ) {
        /**
         * Bindings made through this constructor are not manual, the opposite default from the
         * four-argument bindDisplay.
         */
        Display(UUID source, String sector, String name, DisplayLocation location) {
            this(source, sector, name, location, false);
        }

        /**
         * Copies the binding with another sector, keeping source, name, location and the manual
         * flag.
         */
        Display withSector(String sector) {
            return new Display(source, sector, name, location, manual);
        }
    }

    /** A view of one display link, with whether the display is currently loaded. */
    public record LinkedDisplay(
            UUID id, String sector, String name, DisplayLocation location, boolean online
    ) {
        /**
         * Location keys are written only when the location is known, so read returns a null
         * location for them.
         */
        CompoundTag write() {
            var tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putString("Sector", sector);
            tag.putString("Name", name);
            if (location != null) location.write(tag);
            tag.putBoolean("Online", online);
            return tag;
        }

        /**
         * Missing Sector or Name read back as empty strings and a missing Online flag as false.
         */
        static LinkedDisplay read(CompoundTag tag) {
            return new LinkedDisplay(
                    tag.getUUID("Id"), tag.getString("Sector"), tag.getString("Name"),
                    DisplayLocation.read(tag), tag.getBoolean("Online"));
        }
    }

    /**
     * Assigned terminals, keyed by terminal instance id.
     */
    private final Map<UUID, Terminal> terminals = new HashMap<>();
    /**
     * Registered consoles, keyed by console id; Display.source refers to these keys.
     */
    private final Map<UUID, Console> consoles = new HashMap<>();
    /**
     * Display bindings keyed by display id; removeConsole drops every binding whose source is the
     * removed console.
     */
    private final Map<UUID, Display> displays = new HashMap<>();
    /**
     * Node placements by console id, then sector name, then node id; keyed by name alone because
     * each console belongs to a single owner.
     */
    private final Map<UUID, Map<String, Map<UUID, GraphLayout.Placement>>> layouts =
            new HashMap<>();
    /**
     * Manual wire bends by console id, then sector name, then wire key.
     */
    private final Map<UUID, Map<String, Map<GraphRoutes.Key, List<GraphRoutes.Bend>>>> routes =
            new HashMap<>();
    /**
     * Socket attachments by console id, then sector name, then socket key.
     */
    private final Map<UUID, Map<String, Map<GraphRoutes.SocketKey, GraphRoutes.Socket>>> sockets =
            new HashMap<>();
    /**
     * Wire joins by console id, then sector name, mapping a child wire to its parent wire.
     */
    private final Map<UUID, Map<String, Map<GraphRoutes.Key, GraphRoutes.Key>>> joins =
            new HashMap<>();
    /**
     * Aliases by owner, then node id; rename removes an owner's map once it is empty.
     */
    private final Map<UUID, Map<UUID, String>> namesByOwner = new HashMap<>();
    /**
     * Notices per Sector, newest first.
     */
    private final Map<Sector, Deque<NetworkView.Notice>> history = new HashMap<>();
    /**
     * Last status seen by snapshot for each node of a sector, used only to detect transitions; it
     * is not saved, so the first snapshot after load logs nothing.
     */
    private final Map<Sector, Map<UUID, String>> states = new HashMap<>();
    /**
     * Last status seen by frequencySnapshot per console and sector; also unsaved, and removed
     * together with its console.
     */
    private final Map<UUID, Map<String, Map<UUID, String>>> frequencyStates = new HashMap<>();
    /** Longest accepted custom name. */
    public static final int MAX_NAME = 32;

    /**
     * One instance per level, stored under the name "industrial_supervision" and either loaded
     * through load or created empty.
     */
    public static SupervisionData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SupervisionData::new, SupervisionData::load),
                "industrial_supervision");
    }

    /**
     * Normalizes a sector name to upper case; returns null when it is too long or holds
     * characters other than letters, digits, spaces, underscores and hyphens.
     */
    static String cleanSector(String raw) {
        // Upper-casing with the root locale keeps the result independent of the server's locale,
        // e.g. " east wing " becomes "EAST WING". A blank input passes both checks and returns an
        // empty string.
        String clean = raw.strip().toUpperCase(Locale.ROOT);
        return clean.length() <= 24
                && clean.matches("[\\p{L}\\p{N} _-]*") ? clean : null;
    }

    /**
     * Names are written as string tags under "Sectors", in list order.
     */
    static void writeSectorNames(CompoundTag tag, List<String> sectors) {
        var names = new ListTag();
        sectors.forEach(name -> names.add(StringTag.valueOf(name)));
        tag.put("Sectors", names);
    }

    static List<String> readSectorNames(CompoundTag tag, String current) {
        // An insertion-ordered set keeps stored order and drops duplicates, including ones that
        // only appear after cleaning, such as "east" and "EAST".
        var sectors = new LinkedHashSet<String>();
        for (Tag stored : tag.getList("Sectors", Tag.TAG_STRING)) {
            var clean = cleanSector(stored.getAsString());
            if (clean != null && !clean.isEmpty()) sectors.add(clean);
        }
        // The current sector is added last unless already present, e.g. stored [A, B] with current
        // C gives [A, B, C], while current A gives [A, B].
        if (!current.isEmpty()) sectors.add(current);
        return List.copyOf(sectors);
    }

    /** Returns the registered console with this id, or null. */
    Console console(UUID instance) { return consoles.get(instance); }

    /** Stores the console; a changed canvas rescales its saved placements and bends. */
    void register(Console console) {
        // Storing an identical console returns early, so there is neither a rescale nor a
        // setDirty.
        var previous = consoles.put(console.id, console);
        if (console.equals(previous)) return;
        var sectors = layouts.get(console.id);
        // Rescaling happens only when an already registered console changes its canvas; only
        // placements and bends are resized, sockets and joins are left as stored.
        if (previous != null && !previous.canvas.equals(console.canvas)) {
            if (sectors != null) for (var layout : sectors.values())
                layout.replaceAll((id, place) -> place.resized(previous.canvas, console.canvas));
            for (var paths : routes.getOrDefault(console.id, Map.of()).values())
                paths.replaceAll((edge, bends) -> bends.stream()
                        .map(bend -> bend.resized(previous.canvas, console.canvas)).toList());
        }
        setDirty();
    }

    /** Forgets a console and every display, layout, route, socket and join bound to it. */
    void removeConsole(UUID instance) {
        // Frequency states are not saved, so removing them does not count as a change that needs
        // setDirty.
        frequencyStates.remove(instance);
        boolean changed = consoles.remove(instance) != null;
        // Removing through the values view deletes the matching entries from the map itself.
        changed |= displays.values().removeIf(display -> display.source.equals(instance));
        changed |= layouts.remove(instance) != null;
        changed |= routes.remove(instance) != null;
        changed |= sockets.remove(instance) != null;
        changed |= joins.remove(instance) != null;
        if (changed) setDirty();
    }

    Display display(UUID display) { return displays.get(display); }

    void bindDisplay(UUID display, Console source, String name, DisplayLocation location) {
        bindDisplay(display, source, name, location, true);
    }

    void bindDisplay(
            UUID display, Console source, String name, DisplayLocation location, boolean manual
    ) {
        var before = displays.get(display);
        // Rebinding to the same console keeps the sector the display already shows; a new console
        // starts it on that console's current sector.
        var nextSector = before != null && before.source.equals(source.id)
                ? before.sector : source.sector.name;
        // saveDisplay marks the data dirty only when the stored binding actually changes.
        saveDisplay(display, new Display(source.id, nextSector, name, location, manual));
    }

    void locateDisplay(UUID display, DisplayLocation location) {
        var before = displays.get(display);
        // An unknown display or an unchanged location leaves the data untouched.
        if (before == null || location.equals(before.location)) return;
        saveDisplay(display, new Display(
                before.source, before.sector, before.name, location, before.manual));
    }

    boolean renameDisplay(UUID display, String requested) {
        var before = displays.get(display);
        // A blank request cleans to an empty string, which is accepted and clears the name; save
        // then omits the Name key.
        var name = cleanName(requested);
        if (before == null || name == null) return false;
        saveDisplay(display, new Display(
                before.source, before.sector, name, before.location, before.manual));
        return true;
    }

    private void saveDisplay(UUID display, Display value) {
        // Map.put returns the previous value, so a new key or a different binding marks the data
        // dirty and an identical one does not.
        if (!value.equals(displays.put(display, value))) setDirty();
    }

    /** Returns this console's display bindings, including those not currently loaded. */
    List<LinkedDisplay> linkedDisplays(ServerLevel level, Console source) {
        // When the console no longer lists a display's sector, the view reports the console's
        // current sector without changing the saved binding. Sorting is by dimension text, then
        // packed position, then id; bindings without a location share the dimension "" and so sort
        // ahead of located ones.
        return displays.entrySet().stream()
                .filter(entry -> entry.getValue().source.equals(source.id))
                .map(entry -> {
                    var display = entry.getValue();
                    var sector = source.sectors.contains(display.sector)
                            ? display.sector : source.sector.name;
                    return new LinkedDisplay(entry.getKey(), sector, display.name,
                            display.location,
                            loadedDisplay(level, entry.getKey(), display) != null);
                })
                .sorted(Comparator
                        .comparing((LinkedDisplay display) ->
                                display.location == null ? "" :
                                        display.location.dimension.toString())
                        .thenComparingLong(display ->
                                display.location == null ? 0L :
                                        display.location.position.asLong())
                        .thenComparing(LinkedDisplay::id))
                .toList();
    }

    /**
     * Resolves only a loaded, assembled display at the saved location whose id matches
     * and which still shows a source in the given level.
     */
    static SupervisionConsoleEntity loadedDisplay(
            ServerLevel source, UUID display, Display link
    ) {
        // Without a saved location the display cannot be found.
        if (link.location == null) return null;
        var location = link.location;
        // The display may sit in another dimension than the source level, so its level is looked
        // up on the server.
        var level = source.getServer()
                .getLevel(ResourceKey.create(Registries.DIMENSION, location.dimension));
        // The block entity is read only after TerminalLinks.loaded accepts the position.
        if (level == null || !TerminalLinks.loaded(level, location.position)) return null;
        // The entity's consoleId must equal the display's own id, which is the key of its binding
        // in displays.
        return level.getBlockEntity(location.position)
                instanceof SupervisionConsoleEntity entity
                && entity.isDisplay() && entity.assembled()
                && display.equals(entity.consoleId) && entity.displaysSourceIn(source)
                ? entity : null;
    }

    /** Selects the sector a display shows; it must be one of its console's sectors. */
    boolean selectDisplaySector(UUID display, String sector) {
        var link = displays.get(display);
        // Source stays null both for an unknown display and for one whose console is gone.
        var source = link == null ? null : consoles.get(link.source);
        // An empty sector is accepted only when the console lists no sectors at all; any other
        // sector must be in the console's list.
        if (source == null || !source.sectors.contains(sector)
                && !(sector.isEmpty() && source.sectors.isEmpty())) return false;
        // Selecting the sector already shown succeeds without saving anything.
        if (!link.sector.equals(sector)) saveDisplay(display, link.withSector(sector));
        return true;
    }

    void removeDisplay(UUID display) {
        if (displays.remove(display) != null) setDirty();
    }

    /**
     * Renames an owner's sector across terminals, history, consoles and displays; fails
     * when the new name is already in use.
     */
    boolean renameSector(ServerLevel level, Sector before, String requested) {
        // The requested name is used as given here; the old and new Sector share the owner.
        var sector = new Sector(before.owner, requested);
        // Renaming to the same name succeeds without touching anything.
        if (before.equals(sector)) return true;
        // Refusing names already in use keeps the moves below from overwriting another sector's
        // data.
        if (sectorNameInUse(sector)) return false;
        // Only terminals assigned to exactly the old owner and name move.
        terminals.replaceAll((id, terminal) -> terminal.sector.equals(before)
                ? new Terminal(terminal.target, sector, terminal.reader, terminal.links)
                : terminal);
        // History and tracked states are keyed by Sector, so their entries move to the new key.
        moveEntry(history, before, sector);
        moveEntry(states, before, sector);
        var refreshed = new ArrayList<Console>();
        // For each of the owner's consoles the per-sector layouts, routes, sockets and joins move
        // whenever an entry exists, even if the console does not list the old name.
        consoles.replaceAll((id, console) -> {
            if (!console.sector.owner.equals(before.owner)) return console;
            var sectorLayouts = layouts.get(id);
            if (sectorLayouts != null) moveEntry(sectorLayouts, before.name, sector.name);
            var sectorRoutes = routes.get(id);
            if (sectorRoutes != null) moveEntry(sectorRoutes, before.name, sector.name);
            var sectorSockets = sockets.get(id);
            if (sectorSockets != null) moveEntry(sectorSockets, before.name, sector.name);
            var sectorJoins = joins.get(id);
            if (sectorJoins != null) moveEntry(sectorJoins, before.name, sector.name);
            var updated = console.renameSector(before, sector);
            // The identity check works because Console.renameSector returns the same instance when
            // nothing changed.
            if (updated != console) refreshed.add(updated);
            return updated;
        });
        // Displays showing the old sector follow it to the new name.
        displays.replaceAll((id, display) -> {
            var host = consoles.get(display.source);
            return host != null && host.sector.owner.equals(before.owner)
                    && display.sector.equals(before.name)
                    && host.sectors.contains(sector.name)
                    ? display.withSector(sector.name) : display;
        });
        setDirty();
        // Loaded, assembled block entities of changed consoles are updated so they reflect the new
        // name.
        for (var console : refreshed) {
            if (TerminalLinks.loaded(level, console.pos) && level.getBlockEntity(console.pos)
                    instanceof SupervisionConsoleEntity entity
                    && entity.assembled() && console.id.equals(entity.consoleId)) {
                entity.update(level);
            }
        }
        // Every player on the server with a SupervisionMenu open is told about the rename,
        // whatever their dimension.
        for (var opened : level.getServer().getPlayerList().getPlayers()) {
            if (opened.containerMenu instanceof SupervisionMenu menu)
                menu.sectorRenamed(opened, level, before, sector);
        }
        return true;
    }

    /** A name is taken when history, a terminal, a console or saved per-sector data uses it. */
    private boolean sectorNameInUse(Sector sector) {
        // History and terminal assignments are checked by full Sector, while the remaining checks
        // look only at this owner's consoles, their listed names and their saved per-sector data.
        if (history.containsKey(sector)
                || terminals.values().stream().anyMatch(terminal -> terminal.sector.equals(sector)))
            return true;
        return consoles.values().stream().anyMatch(console -> console.sector.owner.equals(sector.owner)
                && (console.sectors.contains(sector.name)
                || layouts.getOrDefault(console.id, Map.of()).containsKey(sector.name)
                || routes.getOrDefault(console.id, Map.of()).containsKey(sector.name)
                || sockets.getOrDefault(console.id, Map.of()).containsKey(sector.name)
                || joins.getOrDefault(console.id, Map.of()).containsKey(sector.name)));
    }

    private static <K, V> void moveEntry(Map<K, V> map, K before, K after) {
        // Nothing moves when the old key is absent, and an existing entry under the new key is
        // overwritten.
        var value = map.remove(before);
        if (value != null) map.put(after, value);
    }

    public String customName(UUID owner, UUID target) {
        var names = namesByOwner.get(owner);
        // Returns an empty string when the owner has no alias for the target.
        return names == null ? "" : names.getOrDefault(target, "");
    }

    /** Strips the text; null when it is too long or holds control or formatting characters. */
    private static String cleanName(String raw) {
        // The length limit counts UTF-16 chars while the scan runs over code points; e.g. "  Gate
        // 3 " becomes "Gate 3", and a blank input becomes an empty string.
        var name = raw.strip();
        return name.length() <= MAX_NAME && !name.codePoints()
                .anyMatch(c -> Character.isISOControl(c) || c == '§')
                ? name : null;
    }

    /** Sets, or clears with an empty name, the sector owner's private alias for a node. */
    boolean rename(Sector sector, NetworkView.Node node, String requested) {
        var name = cleanName(requested);
        // Nodes that do not allow renaming, and names cleanName rejects, are refused without any
        // change.
        if (!node.canRename() || name == null) return false;
        var names = namesByOwner.computeIfAbsent(sector.owner, owner -> new HashMap<>());
        if (name.isEmpty()) names.remove(node.id());
        else names.put(node.id(), name);
        // The owner's map is created first and removed again once it is empty, so no empty alias
        // maps are saved.
        if (names.isEmpty()) namesByOwner.remove(sector.owner);
        setDirty();
        return true;
    }

    /**
     * Placements always go to the console's current sector and replace any earlier one for that
     * node.
     */
    void place(Console console, UUID node, GraphLayout.Placement placement) {
        layouts.computeIfAbsent(console.id, id -> new HashMap<>())
                .computeIfAbsent(console.sector.name, sector -> new HashMap<>())
                .put(node, placement);
        setDirty();
    }

    void resetLayout(Console console) {
        var sectors = layouts.get(console.id);
        // Only the current sector's layout is cleared; nothing happens when none is saved.
        if (sectors == null || sectors.remove(console.sector.name) == null) return;
        if (sectors.isEmpty()) layouts.remove(console.id);
        setDirty();
    }

    /** An empty bend list clears the manual path and returns to a normal relation. */
    void placeRoute(Console console, GraphRoutes.Key edge, List<GraphRoutes.Bend> bends) {
        // Any route change first drops this wire's join, since a wire either follows a parent or
        // keeps its own bends.
        joinRoutes(console, edge, null);
        // Deleting prunes the per-sector and per-console maps once empty, and returns without
        // setDirty when there was nothing to delete.
        if (bends.isEmpty()) {
            var sectors = routes.get(console.id);
            if (sectors == null) return;
            var rows = sectors.get(console.sector.name);
            if (rows == null || rows.remove(edge) == null) return;
            if (rows.isEmpty()) sectors.remove(console.sector.name);
            if (sectors.isEmpty()) routes.remove(console.id);
        } else {
            var rows = routes.computeIfAbsent(console.id, id -> new HashMap<>())
                    .computeIfAbsent(console.sector.name, sector -> new HashMap<>());
            // An existing route can always be replaced, but a new one is stored only while the
            // sector has fewer than GraphRoutes.MAX_ROUTES; each bend is first constrained with
            // within to the console's canvas.
            if (rows.containsKey(edge) || rows.size() < GraphRoutes.MAX_ROUTES) {
                // Each sector holds at most 1024 routes.
                rows.put(edge, bends.stream().map(bend -> bend.within(console.canvas)).toList());
            } else return;
        }
        setDirty();
    }

    /** Joins a wire into a parent wire, or removes the join when parent is null. */
    void joinRoutes(Console console, GraphRoutes.Key child, GraphRoutes.Key parent) {
        var sectors = joins.get(console.id);
        // A null parent removes the join and prunes empty maps, returning without setDirty when no
        // join existed.
        if (parent == null) {
            if (sectors == null) return;
            var rows = sectors.get(console.sector.name);
            if (rows == null || rows.remove(child) == null) return;
            if (rows.isEmpty()) sectors.remove(console.sector.name);
            if (sectors.isEmpty()) joins.remove(console.id);
        } else {
            // GraphRoutes.canJoin is given this sector's current joins, or an empty map when none
            // are saved.
            var rows = sectors == null ? Map.<GraphRoutes.Key, GraphRoutes.Key>of()
                    : sectors.getOrDefault(console.sector.name, Map.of());
            // A join is refused when canJoin rejects it, or when it would add a new child to a
            // sector already holding GraphRoutes.MAX_ROUTES joins.
            if (!GraphRoutes.canJoin(child, parent, rows)
                    || !rows.containsKey(child) && rows.size() >= GraphRoutes.MAX_ROUTES) return;
            joins.computeIfAbsent(console.id, id -> new HashMap<>())
                    .computeIfAbsent(console.sector.name, sector -> new HashMap<>())
                    .put(child, parent);
            // A joined wire drops its own bends.
            var paths = routes.getOrDefault(console.id, Map.of()).get(console.sector.name);
            if (paths != null) paths.remove(child);
        }
        setDirty();
    }

    void placeSocket(Console console, GraphRoutes.SocketKey key, GraphRoutes.Socket socket) {
        // A null socket removes the attachment and prunes empty maps.
        if (socket == null) {
            var sectors = sockets.get(console.id);
            if (sectors == null) return;
            var rows = sectors.get(console.sector.name);
            if (rows == null || rows.remove(key) == null) return;
            if (rows.isEmpty()) sectors.remove(console.sector.name);
            if (sectors.isEmpty()) sockets.remove(console.id);
        } else {
            var rows = sockets.computeIfAbsent(console.id, id -> new HashMap<>())
                    .computeIfAbsent(console.sector.name, sector -> new HashMap<>());
            // The same limit applies as for routes: replacing is always allowed, and adding only
            // below GraphRoutes.MAX_ROUTES.
            if (rows.containsKey(key) || rows.size() < GraphRoutes.MAX_ROUTES) rows.put(key, socket);
            else return;
        }
        setDirty();
    }

    /**
     * Builds the console's view of its current sector, with the saved layout, routes,
     * sockets and joins that apply to the visible nodes and wires.
     */
    NetworkView view(ServerLevel level, Console console) {
        var frequency = FrequencyNetwork.get(level);
        // Consoles the frequency network reports as migrated are built from frequency peers, the
        // rest from saved terminal assignments; either way the console's canvas is applied.
        var base = (frequency.migrated(console.id)
                ? frequencySnapshot(level, console)
                : snapshot(level, console.sector)).withCanvas(console.canvas);
        // Signal traffic is computed for the nodes already in the view.
        base = base.withSignals(
                SignalTraffic.snapshot(level, base.nodes()));
        var layout = layouts.getOrDefault(console.id, Map.of())
                .getOrDefault(console.sector.name, Map.of());
        var routesInView = routes.getOrDefault(console.id, Map.of())
                .getOrDefault(console.sector.name, Map.of());
        // Only bends for current wires and non-frequency edges are shown; bends for links that no
        // longer exist stay saved but hidden.
        if (!routesInView.isEmpty()) {
            var visible = new HashMap<GraphRoutes.Key, List<GraphRoutes.Bend>>();
            base.wires().forEach(wire -> copyRoute(routesInView, visible, GraphRoutes.key(wire)));
            base.edges().stream().filter(edge -> !edge.frequency())
                    .forEach(edge -> copyRoute(routesInView, visible, GraphRoutes.key(edge)));
            base = base.withRoutes(Map.copyOf(visible));
        }
        var socketsInView = sockets.getOrDefault(console.id, Map.of())
                .getOrDefault(console.sector.name, Map.of());
        if (!socketsInView.isEmpty()) {
            // Sockets are kept only when their node is in the view.
            var ids = base.nodes().stream().map(NetworkView.Node::id).collect(Collectors.toSet());
            var visible = new HashMap<GraphRoutes.SocketKey, GraphRoutes.Socket>();
            socketsInView.forEach((key, socket) -> { if (ids.contains(key.node())) visible.put(key, socket); });
            base = base.withSockets(Map.copyOf(visible));
        }
        var joinsInView = joins.getOrDefault(console.id, Map.of())
                .getOrDefault(console.sector.name, Map.of());
        if (!joinsInView.isEmpty()) {
            var live = base.wires().stream().map(GraphRoutes::key).collect(Collectors.toSet());
            var visible = new HashMap<GraphRoutes.Key, GraphRoutes.Key>();
            joinsInView.forEach((child, parent) -> {
                // A join is shown only when both the child and parent wires are live.
                if (live.contains(child) && live.contains(parent)) visible.put(child, parent);
            });
            base = base.withJoins(Map.copyOf(visible));
        }
        // Placements are likewise filtered to visible nodes, and skipped entirely when none are
        // saved.
        if (layout.isEmpty()) return base;
        var visible = new HashMap<UUID, GraphLayout.Placement>();
        for (var node : base.nodes()) {
            var placement = layout.get(node.id());
            if (placement != null) visible.put(node.id(), placement);
        }
        return base.withLayout(Map.copyOf(visible));
    }

    /** Updates every loaded, assembled console and display so their views are rebuilt. */
    void refreshTrafficViews(ServerLevel level) {
        // Iterating over copies means changes made by update to consoles or displays do not
        // disturb the loop.
        for (var console : List.copyOf(consoles.values())) {
            // Only the console itself is updated here, not a display, and only when its block
            // entity is assembled and carries this console's id.
            if (TerminalLinks.loaded(level, console.pos)
                    && level.getBlockEntity(console.pos)
                    instanceof SupervisionConsoleEntity entity && !entity.isDisplay()
                    && console.id.equals(entity.consoleId) && entity.assembled())
                entity.update(level);
        }
        // Displays are resolved through loadedDisplay and updated with their own level, which can
        // be another dimension.
        for (var entry : List.copyOf(displays.entrySet())) {
            var entity = loadedDisplay(level, entry.getKey(), entry.getValue());
            if (entity != null && entity.getLevel() instanceof ServerLevel host)
                entity.update(host);
        }
    }

    private static void copyRoute(
            Map<GraphRoutes.Key, List<GraphRoutes.Bend>> source,
            Map<GraphRoutes.Key, List<GraphRoutes.Bend>> destination, GraphRoutes.Key edge
    ) {
        // Wires without saved bends are left out of the destination.
        var bends = source.get(edge);
        if (bends != null) destination.put(edge, bends);
    }

    public void removeTerminal(UUID instance) {
        if (terminals.remove(instance) != null) setDirty();
    }

    String sector(AccessTerminalEntity terminal) {
        // Unassigned terminals report an empty sector name.
        var assigned = terminals.get(terminal.instanceId);
        return assigned == null ? "" : assigned.sector.name;
    }

    /** An empty sector removes the terminal from supervision. Sectors are scoped by owner. */
    void assign(ServerLevel level, AccessTerminalEntity terminal, String sector) {
        // The empty sector is the way to remove an assignment.
        if (sector.isEmpty()) { removeTerminal(terminal.instanceId); return; }
        // Camera terminals are shown as automation; the saved name is the block's translation key.
        String kind = terminal instanceof CameraTerminalEntity ? "automation" : "terminal";
        var target = new Target(terminal.instanceId, terminal.getBlockPos(), kind,
                terminal.getBlockState().getBlock().getDescriptionId());
        // The terminal's creator becomes the sector owner and its terminalId the reader; links
        // start empty and are filled by refresh.
        terminals.put(terminal.instanceId, new Terminal(
                target, new Sector(terminal.creator, sector), terminal.terminalId, List.of()));
        refresh(level, terminal);
        // refresh marks dirty only when its result differs, so this call ensures the new
        // assignment itself is saved.
        setDirty();
    }

    /** Re-reads the links of an assigned terminal that still has its saved position and owner. */
    public void refresh(ServerLevel level, AccessTerminalEntity terminal) {
        var existing = terminals.get(terminal.instanceId);
        // Unassigned terminals, terminals that moved and terminals whose creator differs from the
        // saved owner are left unchanged.
        if (existing == null || !existing.target.pos.equals(terminal.getBlockPos())
                || !existing.sector.owner.equals(terminal.creator)) return;
        var linked = new ArrayList<Target>();
        // Camera terminals keep only links within range, with door names cleared; control
        // terminals take links from TerminalControlData; keypass managers list their readers; any
        // other terminal ends up with no links.
        if (terminal instanceof CameraTerminalEntity camera) {
            for (var link : camera.linkViews()) {
                if (TerminalLinks.inRange(existing.target.pos, link.pos())) linked.add(
                        new Target(link.id(), link.pos(), link.kind(),
                                link.kind().equals("door") ? "" : link.name()));
            }
        } else if (terminal instanceof ControlTerminalEntity control) {
            for (var link : TerminalControlData.get(level).links(control)) linked.add(
                    new Target(link.id(), link.position(), link.kind(), ""));
        } else if (terminal instanceof KeypassTerminalEntity manager && manager.manager()) {
            for (var reader : KeypassData.get(level).readers(manager))
                linked.add(new Target(reader.id(), reader.position(), "terminal", reader.name()));
        }
        // The saved target and sector are kept, while the reader id and links are refreshed.
        var replacement = new Terminal(existing.target, existing.sector, terminal.terminalId,
                List.copyOf(linked));
        if (!replacement.equals(existing)) { terminals.put(terminal.instanceId, replacement); setDirty(); }
    }

    /** Sectors of the assigned terminals that the console can see over frequency. */
    Set<String> frequencySectors(ServerLevel level, UUID console) {
        // Results follow the order of visiblePeers; peers without an assignment add nothing.
        var result = new LinkedHashSet<String>();
        for (var peer : FrequencyNetwork.get(level).visiblePeers(level, console)) {
            var terminal = terminals.get(peer.id());
            if (terminal != null) result.add(terminal.sector.name);
        }
        return result;
    }

    private NetworkView frequencySnapshot(ServerLevel level, Console console) {
        var frequency = FrequencyNetwork.get(level);
        var peers = frequency.visiblePeers(level, console.id);
        var reachable = new LinkedHashMap<UUID, FrequencyEndpoint>();
        var nodes = new LinkedHashMap<UUID, NetworkView.Node>();
        var edges = new LinkedHashSet<NetworkView.Edge>();
        var authorizedDoors = new HashSet<UUID>();
        // Every visible peer is reachable, so links to endpoints the console cannot see are
        // dropped below.
        peers.forEach(peer -> reachable.put(peer.id(), peer));
        for (var peer : peers) {
            if (!peer.type().terminal()) continue;
            var assigned = terminals.get(peer.id());
            // A terminal without an assignment falls into the console's first listed sector, or ""
            // when the console lists none.
            var peerSector = assigned == null
                    ? (console.sectors.stream().findFirst().orElse("")) : assigned.sector.name;
            var links = new ArrayList<>(frequency.peers(level, peer.id()));
            // For camera terminals, camera peers are replaced by the cameras that send to the
            // terminal.
            if (peer.type() == FrequencyEndpoint.Type.CAMERA_TERMINAL) {
                links.removeIf(link -> link.type() == FrequencyEndpoint.Type.CAMERA);
                for (var sender : frequency.senders(level, peer.id())) {
                    if (sender.type() == FrequencyEndpoint.Type.CAMERA) links.add(sender);
                }
            }
            // A link must be reachable and of a type the peer can drive; keypass managers
            // additionally need a frequency binding in KeypassData.
            var connected = links.stream()
                    .filter(link -> reachable.containsKey(link.id())
                            && supports(peer.type(), link.type()))
                    .filter(link -> peer.type() != FrequencyEndpoint.Type.KEYPASS_MANAGER
                            || KeypassData.get(level).frequencyBinding(level, peer.id(), link.id()))
                    .toList();
            // Doors are collected before the sector filter, so a door driven from any sector is
            // kept out of the first sector's list of undriven endpoints.
            for (var link : connected) {
                if (link.type() == FrequencyEndpoint.Type.DOOR) authorizedDoors.add(link.id());
            }
            // Only terminals in the console's current sector become nodes.
            if (!console.sector.name.equals(peerSector)) continue;
            nodes.put(peer.id(), inspect(level, target(level, peer)));
            for (var link : connected) {
                // Links to terminals assigned to another sector are skipped; unassigned terminals
                // and other endpoint types are connected.
                var linkedTerminal = terminals.get(link.id());
                if (linkedTerminal != null && !linkedTerminal.sector.name.equals(peerSector))
                    continue;
                connect(level, nodes, edges, peer.id(), target(level, link));
            }
        }
        // The first listed sector also shows endpoints that are not terminals, displays or
        // consoles and that no terminal drives; putIfAbsent keeps nodes already added.
        if (console.sector.name.equals(console.sectors.stream().findFirst().orElse(""))) {
            // The first sector also lists endpoints that no terminal drives.
            for (var peer : peers) {
                if (!peer.type().terminal() && peer.type() != FrequencyEndpoint.Type.DISPLAY
                        && peer.type() != FrequencyEndpoint.Type.CONSOLE
                        && !authorizedDoors.contains(peer.id()))
                    nodes.putIfAbsent(peer.id(), inspect(level, target(level, peer)));
            }
        }
        // Status is compared with this console's last observation of the sector, so nodes seen for
        // the first time log nothing. E.g. a door seen "closed" and now "open" logs one notice
        // into the console's sector history.
        var sectorStates = frequencyStates.computeIfAbsent(console.id, ignored -> new HashMap<>());
        var retained = sectorStates.getOrDefault(console.sector.name, Map.of());
        var observed = new HashMap<UUID, String>();
        for (var node : nodes.values()) {
            observed.put(node.id(), node.status());
            if (retained.containsKey(node.id()) && !node.status().equals(retained.get(node.id())))
                log(console.sector, new NetworkView.Notice(level.getGameTime(), node));
        }
        // The new observation replaces the old one, so a node that drops out of view and returns
        // counts as first seen.
        sectorStates.put(console.sector.name, observed);

        // Aliases are those of the console's owner.
        var aliases = namesByOwner.getOrDefault(console.sector.owner, Map.of());
        var namedNodes = nodes.values().stream().map(node -> applyName(aliases, node)).toList();
        // Only notices for nodes currently in view are returned, with aliases applied.
        var entries = history.getOrDefault(console.sector, new ArrayDeque<>()).stream()
                .filter(entry -> nodes.containsKey(entry.node().id()))
                .map(entry -> new NetworkView.Notice(
                        entry.tick(), applyName(aliases, entry.node())))
                .toList();
        return FrequencyTopology.view(
                frequency, console.sector.owner, namedNodes, List.copyOf(edges), entries);
    }

    private Target target(ServerLevel level, FrequencyEndpoint peer) {
        var terminal = terminals.get(peer.id());
        // Assigned terminals reuse their saved target.
        if (terminal != null) return terminal.target;
        // Unassigned peers take their kind from the endpoint type, and their name from the block's
        // translation key when loaded; doors get no name.
        var kind = peer.type().cameraKind();
        if (kind.isEmpty()) kind = peer.type() == FrequencyEndpoint.Type.CAMERA_TERMINAL
                ? "automation" : "terminal";
        var name = TerminalLinks.loaded(level, peer.pos())
                ? level.getBlockState(peer.pos()).getBlock().getDescriptionId() : "";
        return new Target(peer.id(), peer.pos(), kind, kind.equals("door") ? "" : name);
    }

    private static boolean supports(FrequencyEndpoint.Type source, FrequencyEndpoint.Type sink) {
        // Defines which endpoint types a source may drive; e.g. a BUTTON drives any reader type or
        // a door, while LOCKDOWN drives other terminals except lockdowns, plus emitters and doors.
        return switch (source) {
            case READER, KEYPASS -> sink == FrequencyEndpoint.Type.DOOR;
            case CAMERA_TERMINAL -> !sink.cameraKind().isEmpty();
            case KEYPASS_MANAGER -> sink == FrequencyEndpoint.Type.KEYPASS;
            case BUTTON -> sink.reader() || sink == FrequencyEndpoint.Type.DOOR;
            case LOCKDOWN -> sink.terminal() && sink != FrequencyEndpoint.Type.LOCKDOWN
                    || sink == FrequencyEndpoint.Type.EMITTER || sink == FrequencyEndpoint.Type.DOOR;
            default -> false;
        };
    }

    /** Rebuilds the sector's live link graph and records status transitions. */
    NetworkView snapshot(ServerLevel level, Sector sector) {
        // An empty sector yields the empty view without logging anything.
        if (sector.name.isEmpty()) return NetworkView.EMPTY;
        var nodes = new LinkedHashMap<UUID, NetworkView.Node>();
        var edges = new LinkedHashSet<NetworkView.Edge>();
        var registry = AccessRegistry.get(level.getServer());
        var dimension = level.dimension().location().toString();
        // The sector owner's readers in this dimension, by instance id.
        var dimensionReaders = new HashMap<UUID, AccessRegistry.Entry>();
        // The owner's registry entries in this dimension are indexed for terminal buttons to find
        // the reader they operate.
        for (var entry : registry.entries()) {
            if (entry.instanceId() != null && entry.owner.equals(sector.owner)
                    && entry.dimension.equals(dimension)) {
                dimensionReaders.put(entry.instanceId(), entry);
            }
        }
        // Sorting by packed position gives nodes a stable order.
        var inSector = terminals.values().stream()
                .filter(terminal -> terminal.sector.equals(sector))
                .sorted(Comparator.comparingLong(terminal -> terminal.target.pos.asLong())).toList();
        for (var terminal : inSector) {
            // putIfAbsent keeps a node already added as another terminal's link.
            nodes.putIfAbsent(terminal.target.id, inspect(level, terminal.target));
            // A terminal with a reader id connects to each door its registry entry controls that
            // TerminalLinks.admissible accepts.
            var reader = terminal.reader == null ? null : registry.find(terminal.reader);
            if (reader != null) {
                for (var door : AccessDoorService.doors(level, reader)) {
                    if (!TerminalLinks.admissible(level, terminal.target.pos, terminal.target.id, door))
                        continue;
                    connect(level, nodes, edges, terminal.target.id,
                            new Target(door.instance(), door.position(), "door", ""));
                }
            }
            for (var linked : terminal.links) {
                // Door links the registry reports as obsolete are skipped.
                if (linked.kind.equals("door") && registry.obsoleteDoorLink(
                        dimension, linked.pos, linked.id)) continue;
                // Links to terminals connect only to peers in the same sector; otherwise only a
                // terminal button shows them, and all other cases are dropped.
                if (linked.kind.equals("terminal") || linked.kind.equals("automation")) {
                    var peer = terminals.get(linked.id);
                    if (peer != null && peer.sector.equals(sector)) {
                        connect(level, nodes, edges, terminal.target.id, peer.target);
                        continue;
                    }
                    // A terminal button shows the reader it is linked to, with that reader's doors.
                    if (terminal.target.name.equals("block.industrial_facilities.terminal_button")) {
                        var operated = dimensionReaders.get(linked.id);
                        // The operated reader must still be registered at the position saved in
                        // the link.
                        if (operated == null || !operated.position.equals(linked.pos)) continue;
                        var operatedName = operated.keypass
                                ? "block.industrial_facilities.keypass_reader"
                                : "block.industrial_facilities.terminal_reader";
                        connect(level, nodes, edges, terminal.target.id,
                                new Target(linked.id, linked.pos, "terminal", operatedName));
                        for (var door : AccessDoorService.doors(level, operated)) {
                            if (!TerminalLinks.admissible(
                                    level, linked.pos, linked.id, door)) continue;
                            connect(level, nodes, edges, linked.id, new Target(
                                    door.instance(), door.position(), "door", ""));
                        }
                    }
                    continue;
                }
                // Links of any other kind, such as cameras, are connected directly.
                connect(level, nodes, edges, terminal.target.id, linked);
            }
        }
        // As in frequencySnapshot, only a node whose status differs from its last recorded one
        // logs a notice; this map is keyed by Sector and shared by every console showing it.
        var current = states.getOrDefault(sector, Map.of());
        var next = new HashMap<UUID, String>();
        for (var node : nodes.values()) {
            next.put(node.id(), node.status());
            var previous = current.get(node.id());
            if (previous != null && !previous.equals(node.status()))
                log(sector, new NetworkView.Notice(level.getGameTime(), node));
        }
        states.put(sector, next);
        var journal = history.get(sector);
        var aliases = namesByOwner.getOrDefault(sector.owner, Map.of());
        var namedNodes = nodes.values().stream().map(node -> applyName(aliases, node)).toList();
        // Unlike the frequency path, this history is not filtered to visible nodes; aliases are
        // still applied.
        var entries = journal == null ? List.<NetworkView.Notice>of() : journal.stream().map(
                entry -> new NetworkView.Notice(entry.tick(), applyName(aliases, entry.node()))).toList();
        return FrequencyTopology.view(
                FrequencyNetwork.get(level), sector.owner, namedNodes, List.copyOf(edges), entries);
    }

    private static NetworkView.Node applyName(
            Map<UUID, String> aliases, NetworkView.Node node
    ) {
        var alias = aliases.get(node.id());
        return alias == null ? node : node.withName(alias);
    }

    private static void connect(
            ServerLevel level, Map<UUID, NetworkView.Node> nodes,
            Set<NetworkView.Edge> edges, UUID source, Target target
    ) {
        // An existing node is kept; the edge records whether the frequency network shows the two
        // ends as linked, and the set drops duplicate edges.
        nodes.computeIfAbsent(target.id, key -> inspect(level, target));
        edges.add(new NetworkView.Edge(source, target.id,
                FrequencyNetwork.get(level).visible(level, source, target.id)));
    }

    private static NetworkView.Node inspect(ServerLevel level, Target target) {
        var name = target.name;
        var titleKey = "gui.industrial_facilities.supervision.kind." + target.kind;
        // A target that is not loaded, or whose block entity carries another id, stays "offline".
        var status = "offline";
        long holdUntil = 0L;
        var resolved = TerminalLinks.loaded(level, target.pos) ? level.getBlockEntity(target.pos) : null;
        if (target.kind.equals("terminal") || target.kind.equals("automation")) {
            // Terminals are titled by their saved block name.
            titleKey = target.name;
            name = "";
        }
        if (resolved instanceof AccessTerminalEntity terminal
                && target.id.equals(terminal.instanceId)) {
            titleKey = terminal.getBlockState().getBlock().getDescriptionId();
            if (terminal instanceof ControlTerminalEntity control) holdUntil =
                    TerminalControlData.get(level).activationUntil(control, level.getGameTime());
            if (terminal instanceof KeypassTerminalEntity reader) name =
                    KeypassData.get(level).readerName(reader);
            // Precedence is lockdown, then camera terminals as running or stopped, then granted
            // access as active, else online.
            status = terminal.isLockedDown() ? "lockdown" : terminal instanceof CameraTerminalEntity camera
                    ? camera.isRunning() ? "running" : "stopped" : terminal.accessGranted ? "active" : "online";
        } else if (resolved instanceof IndustrialDoorEntity door
                && target.id.equals(door.doorInstanceId)) {
            titleKey = door.getBlockState().getBlock().getDescriptionId();
            holdUntil = AccessDoorService.holdOpenUntil(level, door);
            // Lockdown takes precedence over the door's motion state.
            status = TerminalControlData.get(level).blocksDoor(level, door) ? "lockdown"
                    : door.paused ? "obstructed" : door.progress != door.targetProgress() ? "moving"
                    : door.progress >= 1.0F ? "open" : door.progress > 0.0F ? "partial" : "closed";
        } else if (resolved instanceof SecurityCameraEntity camera
                && target.id.equals(camera.instanceId)) {
            // Camera stage 3 or more is an alert, stage 2 is tracking, and anything else online.
            status = camera.stage >= 3 ? "alert" : camera.stage == 2 ? "tracking" : "online";
        } else if (resolved instanceof SignalEmitterEntity emitter
                && target.id.equals(emitter.instanceId)) {
            status = emitter.getBlockState().getValue(SignalEmitterBlock.POWERED) ? "active" : "online";
        } else if (resolved instanceof AlarmBlockEntity alarm
                && target.id.equals(alarm.automationInstanceId)) {
            status = alarm.powered() ? "active" : "online";
        } else if (resolved != null && target.kind.equals("panel")) {
            status = "online";
        }
        return new NetworkView.Node(target.id, target.kind, name, titleKey, status,
                target.pos.toShortString(), List.of(), holdUntil);
    }

    /** Logs a denied access on an assigned terminal. */
    public void denied(ServerLevel level, AccessTerminalEntity terminal) {
        var assigned = terminals.get(terminal.instanceId);
        // Denials on unassigned terminals are not logged.
        if (assigned == null) return;
        var node = inspect(level, assigned.target);
        // The notice always says "denied" and does not update tracked states, so the next snapshot
        // still compares against the earlier status.
        log(assigned.sector, new NetworkView.Notice(level.getGameTime(), new NetworkView.Node(
                node.id(), node.kind(), node.name(), node.titleKey(), "denied", node.position())));
    }

    private void log(Sector sector, NetworkView.Notice notice) {
        // New notices go to the front and the oldest falls off the back, so at 64 entries adding
        // one still leaves 64.
        var entries = history.computeIfAbsent(sector, key -> new ArrayDeque<>());
        if (entries.size() == HISTORY_LIMIT) entries.removeLast();
        entries.addFirst(notice);
        setDirty();
    }

    private static void writeSector(CompoundTag tag, Sector sector) {
        tag.putUUID("Owner", sector.owner);
        tag.putString("Sector", sector.name);
    }

    private static Sector readSector(CompoundTag tag) {
        return new Sector(tag.getUUID("Owner"), tag.getString("Sector"));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each assignment stores its target, sector and links, and the reader only when known.
        var assignments = new ListTag();
        terminals.values().forEach(terminal -> {
            var entry = terminal.target.write();
            writeSector(entry, terminal.sector);
            if (terminal.reader != null) entry.putUUID("Reader", terminal.reader);
            var links = new ListTag();
            terminal.links.forEach(link -> links.add(link.write()));
            entry.put("Links", links);
            assignments.add(entry);
        });
        tag.put("Terminals", assignments);
        var consoleList = new ListTag();
        // Per-sector layout, route, socket and join lists are written only when non-empty.
        consoles.values().forEach(console -> {
            var entry = new CompoundTag();
            entry.putUUID("Id", console.id);
            entry.putLong("Pos", console.pos.asLong());
            console.canvas.write(entry);
            writeSector(entry, console.sector);
            writeSectorNames(entry, console.sectors);
            var sectorLayouts = new ListTag();
            layouts.getOrDefault(console.id, Map.of()).forEach((sector, placements) -> {
                var layout = new CompoundTag();
                layout.putString("Sector", sector);
                layout.put("Positions", GraphLayout.write(placements));
                sectorLayouts.add(layout);
            });
            if (!sectorLayouts.isEmpty()) entry.put("Layouts", sectorLayouts);
            var sectorRoutes = new ListTag();
            routes.getOrDefault(console.id, Map.of()).forEach((sector, paths) -> {
                var named = new CompoundTag();
                named.putString("Sector", sector);
                named.put("Paths", GraphRoutes.write(paths));
                sectorRoutes.add(named);
            });
            if (!sectorRoutes.isEmpty()) entry.put("Routes", sectorRoutes);
            var sectorSockets = new ListTag();
            sockets.getOrDefault(console.id, Map.of()).forEach((sector, attachments) -> {
                var named = new CompoundTag();
                named.putString("Sector", sector);
                named.put("Attachments", GraphRoutes.writeSockets(attachments));
                sectorSockets.add(named);
            });
            if (!sectorSockets.isEmpty()) entry.put("Sockets", sectorSockets);
            var sectorJoins = new ListTag();
            joins.getOrDefault(console.id, Map.of()).forEach((sector, merges) -> {
                var named = new CompoundTag();
                named.putString("Sector", sector);
                named.put("Junctions", GraphRoutes.writeJoins(merges));
                sectorJoins.add(named);
            });
            if (!sectorJoins.isEmpty()) entry.put("Joins", sectorJoins);
            consoleList.add(entry);
        });
        tag.put("Consoles", consoleList);
        var displayList = new ListTag();
        // Manual is written only when true and Name only when non-empty; load reads the missing
        // keys back as false and "".
        displays.forEach((display, view) -> {
            var entry = new CompoundTag();
            entry.putUUID("Id", display);
            entry.putUUID("Source", view.source);
            if (view.manual) entry.putBoolean("Manual", true);
            entry.putString("Sector", view.sector);
            if (!view.name.isEmpty()) entry.putString("Name", view.name);
            if (view.location != null) view.location.write(entry);
            displayList.add(entry);
        });
        if (!displayList.isEmpty()) tag.put("Displays", displayList);
        var names = new ListTag();
        // Aliases are flattened into one entry per owner and node.
        namesByOwner.forEach((owner, entries) -> entries.forEach((target, name) -> {
            var entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            entry.putUUID("Id", target);
            entry.putString("Name", name);
            names.add(entry);
        }));
        tag.put("Names", names);
        var journals = new ListTag();
        history.forEach((sector, entries) -> {
            var journal = new CompoundTag();
            writeSector(journal, sector);
            var notices = new ListTag();
            // Notices are written newest first, and load appends them in the same order, keeping
            // that order.
            entries.forEach(notice -> notices.add(notice.write()));
            journal.put("Events", notices);
            journals.add(journal);
        });
        tag.put("History", journals);
        return tag;
    }

    static SupervisionData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new SupervisionData();
        for (var rawAssignment : tag.getList("Terminals", Tag.TAG_COMPOUND)) {
            var assignment = (CompoundTag) rawAssignment;
            // Assignments missing the terminal id or owner are skipped, as are links without an
            // id.
            if (!assignment.hasUUID("Id") || !assignment.hasUUID("Owner")) continue;
            var target = Target.read(assignment);
            var links = new ArrayList<Target>();
            for (var link : assignment.getList("Links", Tag.TAG_COMPOUND))
                if (((CompoundTag) link).hasUUID("Id"))
                    links.add(Target.read((CompoundTag) link));
            data.terminals.put(target.id, new Terminal(
                    target, readSector(assignment),
                    assignment.hasUUID("Reader") ? assignment.getUUID("Reader") : null,
                    List.copyOf(links)));
        }
        for (var rawConsole : tag.getList("Consoles", Tag.TAG_COMPOUND)) {
            var saved = (CompoundTag) rawConsole;
            if (!saved.hasUUID("Id") || !saved.hasUUID("Owner")) continue;
            var instance = saved.getUUID("Id");
            var sector = readSector(saved);
            var sectors = readSectorNames(saved, sector.name);
            // A console saved with an empty current sector but a non-empty list starts on its
            // first listed sector.
            if (sector.name.isEmpty() && !sectors.isEmpty())
                sector = new Sector(sector.owner, sectors.getFirst());
            var canvas = GraphLayout.Canvas.read(saved);
            data.consoles.put(instance, new Console(instance, BlockPos.of(saved.getLong("Pos")),
                    sector, sectors, canvas));
            for (var rawLayout : saved.getList("Layouts", Tag.TAG_COMPOUND)) {
                var layout = (CompoundTag) rawLayout;
                var positions = GraphLayout.read(
                        layout.getList("Positions", Tag.TAG_COMPOUND), canvas);
                // Empty per-sector entries are not stored, so the maps hold no empty placeholders
                // after load.
                if (!positions.isEmpty())
                    data.layouts.computeIfAbsent(instance, id -> new HashMap<>())
                            .put(layout.getString("Sector"), new HashMap<>(positions));
            }
            for (var rawRoute : saved.getList("Routes", Tag.TAG_COMPOUND)) {
                var stored = (CompoundTag) rawRoute;
                var paths = GraphRoutes.read(stored.getList("Paths", Tag.TAG_COMPOUND), canvas);
                if (!paths.isEmpty())
                    data.routes.computeIfAbsent(instance, id -> new HashMap<>())
                            .put(stored.getString("Sector"), new HashMap<>(paths));
            }
            for (var rawSocket : saved.getList("Sockets", Tag.TAG_COMPOUND)) {
                var stored = (CompoundTag) rawSocket;
                var attachments = GraphRoutes.readSockets(stored.getList("Attachments", Tag.TAG_COMPOUND));
                if (!attachments.isEmpty()) data.sockets
                        .computeIfAbsent(instance, id -> new HashMap<>())
                        .put(stored.getString("Sector"), new HashMap<>(attachments));
            }
            for (var rawJoin : saved.getList("Joins", Tag.TAG_COMPOUND)) {
                var stored = (CompoundTag) rawJoin;
                var merges = GraphRoutes.readJoins(stored.getList("Junctions", Tag.TAG_COMPOUND));
                if (!merges.isEmpty()) data.joins.computeIfAbsent(instance, id -> new HashMap<>())
                        .put(stored.getString("Sector"), new HashMap<>(merges));
            }
        }
        for (var rawDisplay : tag.getList("Displays", Tag.TAG_COMPOUND)) {
            var stored = (CompoundTag) rawDisplay;
            // Displays whose console was not loaded are dropped, and names that fail cleanName
            // load as "".
            if (stored.hasUUID("Id") && stored.hasUUID("Source")
                    && data.consoles.containsKey(stored.getUUID("Source")))
                data.displays.put(stored.getUUID("Id"), new Display(
                        stored.getUUID("Source"), stored.getString("Sector"),
                        Objects.requireNonNullElse(cleanName(stored.getString("Name")), ""),
                        DisplayLocation.read(stored), stored.getBoolean("Manual")));
        }
        for (var rawName : tag.getList("Names", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) rawName;
            var name = entry.getString("Name");
            // Aliases load with only an emptiness and length check, not the character check of
            // cleanName.
            if (!entry.hasUUID("Owner") || !entry.hasUUID("Id") || name.isEmpty()
                    || name.length() > MAX_NAME) continue;
            data.namesByOwner.computeIfAbsent(entry.getUUID("Owner"), id -> new HashMap<>())
                    .put(entry.getUUID("Id"), name);
        }
        for (var rawJournal : tag.getList("History", Tag.TAG_COMPOUND)) {
            var journal = (CompoundTag) rawJournal;
            if (!journal.hasUUID("Owner")) continue;
            var entries = new ArrayDeque<NetworkView.Notice>();
            for (var notice : journal.getList("Events", Tag.TAG_COMPOUND))
                if (((CompoundTag) notice).hasUUID("Id") && entries.size() < HISTORY_LIMIT)
                    entries.add(NetworkView.Notice.read((CompoundTag) notice));
            data.history.put(readSector(journal), entries);
        }
        return data;
    }
}
