/*
 * Builds the lines a player holding a network tablet sees between their linked devices. snapshot
 * scans loaded chunks around the player for owned terminals, orders them nearest first, and asks
 * each kind for its links: control terminals, automation terminals, keypass managers and door
 * readers, plus frequency relay paths from any of them. Every link passes through appendPath,
 * which splits routes through relays into hops, and appendVisible, which filters by distance and
 * loaded chunks and merges duplicate hops. Caps on scanned block entities, sources, doors per
 * reader and total links set the snapshot's truncated flag instead of failing.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.item.NetworkTabletItem;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class TerminalLinks {
    /**
     * Distances are in blocks: MAX_DISTANCE bounds one drawn line, SOURCE_RADIUS the search for
     * terminals around the player, and TARGET_RADIUS how far each end of a line may be from the
     * player.
     */
    public static final int MAX_DISTANCE = 64, SOURCE_RADIUS = 96, TARGET_RADIUS = 128,
            MAX_LINKS = 512, MAX_SOURCES = 128, MAX_SCANNED_BLOCK_ENTITIES = 32_768;
    /**
     * sourceKind and targetKind use the kind strings checked by validKinds; the names are labels
     * for the two ends and may be empty.
     */
    public record Link(BlockPos sourceRoot, UUID sourceId, String sourceKind, BlockPos targetRoot, UUID targetId, String targetKind,
                       String sourceName, String targetName) {
        public Link(BlockPos sourceRoot, UUID sourceId, String sourceKind, BlockPos targetRoot, UUID targetId, String targetKind) {
            this(sourceRoot, sourceId, sourceKind, targetRoot, targetId, targetKind, "", "");
        }
        /**
         * Positions are made immutable, so a mutable BlockPos passed in cannot change the stored
         * link later; null names are rejected, empty ones allowed.
         */
        public Link {
            sourceRoot = sourceRoot.immutable();
            targetRoot = targetRoot.immutable();
            Objects.requireNonNull(sourceName);
            Objects.requireNonNull(targetName);
        }
        /**
         * A name passes when empty, or when its end is a reader source or a keypass reader target
         * and the name already equals its cleaned form from KeypassData; any other end must carry
         * no name.
         */
        public boolean validNames() {
            return validName(sourceName, "reader".equals(sourceKind))
                    && validName(targetName, KEYPASS_READER.equals(targetKind));
        }

        private static boolean validName(String name, boolean permitted) {
            return name.isEmpty() || permitted && name.equals(KeypassData.cleanReaderName(name));
        }
    }
    public record Snapshot(List<Link> links, boolean truncated) {
        /**
         * The list is copied, so the snapshot cannot change after it is built.
         */
        public Snapshot { links = List.copyOf(links); }
    }

    public static final String KEYPASS_MANAGER = "keypass_manager";
    public static final String KEYPASS_READER = "keypass_reader";
    public static final String BUTTON = "button";
    public static final String LOCKDOWN = "lockdown";
    public static final String TERMINAL = "terminal";
    public static final String RELAY = "relay";

    private static final Set<String> AUTOMATION_TARGETS =
            Set.of("door", "camera", "alarm", "emitter", "panel");

    /**
     * Any of the six listed sources may point at a relay. Otherwise the pair must match one rule
     * below: for example a button may reach a terminal or a door, while a keypass manager reaches
     * only keypass readers; an unknown source kind is rejected.
     */
    public static boolean validKinds(String source, String target) {
        if (target.equals(RELAY)) {
            return switch (source) {
                case "reader", "automation", KEYPASS_MANAGER, BUTTON, LOCKDOWN, RELAY -> true;
                default -> false;
            };
        }
        return switch (source) {
            case "reader" -> target.equals("door");
            case "automation" -> AUTOMATION_TARGETS.contains(target);
            case KEYPASS_MANAGER -> target.equals(KEYPASS_READER);
            case BUTTON -> target.equals(TERMINAL) || target.equals("door");
            case LOCKDOWN -> target.equals(TERMINAL) || target.equals("emitter") || target.equals("door");
            case RELAY -> AUTOMATION_TARGETS.contains(target) || target.equals(TERMINAL) || target.equals(KEYPASS_READER);
            default -> false;
        };
    }

    public static boolean inRange(BlockPos source, BlockPos target) {
        // The comparison is squared to skip a square root: the 64-block limit becomes 4096, with
        // the product done in double.
        return source.distSqr(target) <= MAX_DISTANCE * (double) MAX_DISTANCE;
    }

    public static boolean loaded(ServerLevel level, BlockPos pos) {
        // Chunk coordinates are block coordinates shifted right by 4 (16 blocks per chunk);
        // getChunkNow does not load the chunk, so an unloaded one reads as not loaded.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    public static boolean holdingTablet(Player player) {
        // A tablet in either hand counts; a dead player never counts.
        return player.isAlive() && (player.getMainHandItem().getItem() instanceof NetworkTabletItem
                || player.getOffhandItem().getItem() instanceof NetworkTabletItem);
    }

    public static boolean admissible(ServerLevel level, BlockPos source, AccessRegistry.DoorLink link) {
        // The stored dimension is text, so it is compared with the level's resource location
        // string.
        return link.dimension().equals(level.dimension().location().toString()) && inRange(source, link.position());
    }

    // A door out of range is still admissible when the source reaches it over the frequency network.
    public static boolean admissible(ServerLevel level, BlockPos source, UUID sourceId, AccessRegistry.DoorLink link) {
        return link.dimension().equals(level.dimension().location().toString())
                && (inRange(source, link.position())
                    || FrequencyNetwork.get(level).connected(level, sourceId, link.instance()));
    }
    public static AccessTerminalEntity loadedReader(ServerLevel level, AccessRegistry.Entry entry) {
        // The terminal is returned only if its chunk is loaded and it still matches the entry in
        // dimension, position, id and owner; any mismatch yields null rather than a wrong
        // terminal.
        if (entry == null || !entry.dimension.equals(level.dimension().location().toString()) || !loaded(level, entry.position))
            return null;
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(level, entry.position);
        return TerminalControlData.reader(terminal) && !terminal.isRemoved()
                && terminal.getBlockPos().equals(entry.position) && entry.id.equals(terminal.terminalId)
                && entry.owner.equals(terminal.creator) ? terminal : null;
    }

    public static IndustrialDoorEntity loadedDoor(ServerLevel level, AccessRegistry.DoorLink link) {
        // Like loadedReader: same dimension, chunk loaded, and the door at that position must be
        // the same instance.
        if (!link.dimension().equals(level.dimension().location().toString()) || !loaded(level, link.position())) return null;
        var door = AccessDoorService.resolveDoor(level, link.position());
        return door == null || door.isRemoved() || !door.getBlockPos().equals(link.position())
                || !link.instance().equals(door.doorInstanceId) ? null : door;
    }

    private static boolean near(Player player, BlockPos pos, int radius) {
        // Measured from the block centre, as squared distance.
        return player.distanceToSqr(pos.getCenter()) <= (double) radius * radius;
    }

    private static boolean keypassTarget(ServerLevel level, UUID owner, KeypassData.Reader link) {
        // A keypass reader counts only when its chunk is loaded, it is not itself a manager, and
        // it matches the stored position, id and owner.
        return loaded(level, link.position())
                && AccessTerminalEntity.resolve(level, link.position()) instanceof KeypassTerminalEntity reader
                && !reader.isRemoved() && !reader.manager()
                && reader.getBlockPos().equals(link.position()) && link.id().equals(reader.instanceId)
                && owner.equals(reader.creator);
    }

    private static boolean automationTarget(ServerLevel level, UUID owner, CameraTerminalEntity.LinkView link) {
        if (!loaded(level, link.pos())) return false;
        BlockEntity target = level.getBlockEntity(link.pos());
        if (target == null || target.isRemoved()) return false;
        // Each kind checks that the block at the stored position is the expected type, with the
        // stored id and owner. A door also needs a positive size and configuration rights, and a
        // panel instead needs the link flagged available and a group for this owner and id.
        return switch (link.kind()) {
            case "camera" -> target instanceof SecurityCameraEntity camera
                    && link.id().equals(camera.instanceId) && owner.equals(camera.creator);
            case "door" -> target instanceof IndustrialDoorEntity door && door.size > 0
                    && link.id().equals(door.doorInstanceId) && owner.equals(door.automationOwner)
                    && AccessDoorService.canConfigureOwner(owner, door);
            case "alarm" -> target instanceof AlarmBlockEntity alarm
                    && link.id().equals(alarm.automationInstanceId) && owner.equals(alarm.automationOwner);
            case "panel" -> link.available()
                    && target instanceof PanelBlockEntity panel
                    && panel.automationGroup(owner, link.id()) != null;
            case "emitter" -> target instanceof SignalEmitterEntity emitter
                    && link.id().equals(emitter.instanceId) && owner.equals(emitter.creator);
            default -> false;
        };
    }

    public static Snapshot snapshot(ServerPlayer player) {
        // Without a tablet in hand, nothing is shown and nothing is truncated.
        if (!holdingTablet(player)) return new Snapshot(List.of(), false);
        ServerLevel level = player.serverLevel();
        List<AccessTerminalEntity> candidates = new ArrayList<>();
        boolean truncated = collectSources(level, player, candidates);
        // Nearest first, with the packed position breaking ties, so when MAX_SOURCES cuts the list
        // the farthest terminals are dropped and the result is the same each time.
        candidates.sort(Comparator.comparingDouble((AccessTerminalEntity terminal) -> player.distanceToSqr(terminal.getBlockPos().getCenter()))
                .thenComparingLong(terminal -> terminal.getBlockPos().asLong()));
        List<Link> links = new ArrayList<>();
        int sourceCount = 0;
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        for (AccessTerminalEntity terminal : candidates) {
            // A candidate that is no longer the entity resolved at its position is skipped and
            // does not count toward MAX_SOURCES.
            if (AccessTerminalEntity.resolve(level, terminal.getBlockPos()) != terminal) continue;
            // The 129th valid source stops the loop and marks the result truncated.
            if (++sourceCount > MAX_SOURCES) { truncated = true; break; }
            if (terminal instanceof ControlTerminalEntity control) {
                // Each append helper returns true only when a limit was hit, and that is folded
                // into truncated with |=.
                truncated |= appendControls(level, player, control, links);
            } else if (terminal instanceof CameraTerminalEntity automation) {
                truncated |= appendAutomationLinks(level, player, automation, links);
            } else if (terminal instanceof KeypassTerminalEntity manager && manager.manager()) {
                truncated |= appendKeypassLinks(level, player, manager, links);
            } else {
                truncated |= appendDoorLinks(level, player, registry, terminal, links);
            }
            // Every source, whatever its kind, also adds its relay paths.
            truncated |= appendRelayLinks(level, player, terminal, links);
            // The loop stops once at least 512 links are collected, even if more sources remain.
            if (links.size() >= MAX_LINKS) { truncated = true; break; }
        }
        return new Snapshot(links, truncated);
    }

    private static boolean appendControls(ServerLevel level, ServerPlayer player, ControlTerminalEntity control, List<Link> links) {
        for (var target : TerminalControlData.get(level).links(control)) {
            if (!TerminalControlData.available(level, control, target)) continue;
            // The source kind is lockdown or button, following the control terminal's mode;
            // unavailable targets were skipped above.
            if (appendPath(level, player, links, new Link(control.getBlockPos(), control.instanceId,
                    control.lockdown() ? LOCKDOWN : BUTTON, target.position(), target.id(), target.kind()))) return true;
        }
        return false;
    }

    // Returns true when the block entity scan limit was reached.
    private static boolean collectSources(ServerLevel level, ServerPlayer player, List<AccessTerminalEntity> candidates) {
        // The search square becomes chunk coordinates; floor then an arithmetic shift rounds
        // toward negative infinity. A player at x = 10.5 gives floor(-85.5) = -86, and -86 >> 4 =
        // -6, up to 106 >> 4 = 6, so thirteen chunk columns.
        int minChunkX = (int) Math.floor(player.getX() - SOURCE_RADIUS) >> 4;
        int maxChunkX = (int) Math.floor(player.getX() + SOURCE_RADIUS) >> 4;
        int minChunkZ = (int) Math.floor(player.getZ() - SOURCE_RADIUS) >> 4;
        int maxChunkZ = (int) Math.floor(player.getZ() + SOURCE_RADIUS) >> 4;
        int inspected = 0;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                // Unloaded chunks are skipped, never loaded by the scan.
                if (chunk == null) continue;
                for (var entity : chunk.getBlockEntities().values()) {
                    // The count covers every block entity in the scanned chunks, not only
                    // terminals, so a crowded area can end the scan early.
                    if (++inspected > MAX_SCANNED_BLOCK_ENTITIES) return true;
                    // Camera and keypass terminals are eligible by type; other terminals only when
                    // neither encoder nor bank is set. The near check narrows the square of chunks
                    // to a circle of SOURCE_RADIUS.
                    if (entity instanceof AccessTerminalEntity terminal && !terminal.isRemoved()
                            && terminal.isOwner(player) && near(player, terminal.getBlockPos(), SOURCE_RADIUS)
                            && (terminal instanceof CameraTerminalEntity
                            || terminal instanceof KeypassTerminalEntity
                            || !terminal.encoder && !terminal.bank)) candidates.add(terminal);
                }
            }
        }
        return false;
    }

    private static boolean appendAutomationLinks(ServerLevel level, ServerPlayer player,
                                                 CameraTerminalEntity terminal, List<Link> links) {
        BlockPos source = terminal.getBlockPos();
        for (var link : terminal.linkViews()) {
            // A link is drawn when it is reachable over the frequency network, or when the block
            // at its position still passes automationTarget.
            if (!radioTarget(level, terminal.instanceId, link.id(), link.pos())
                    && !automationTarget(level, player.getUUID(), link)) continue;
            if (appendPath(level, player, links, new Link(source, terminal.instanceId,
                    "automation", link.pos(), link.id(), link.kind()))) return true;
        }
        return false;
    }

    private static boolean appendKeypassLinks(ServerLevel level, ServerPlayer player,
                                              KeypassTerminalEntity manager, List<Link> links) {
        BlockPos source = manager.getBlockPos();
        for (var link : KeypassData.get(level).readers(manager)) {
            if (!radioTarget(level, manager.instanceId, link.id(), link.position())
                    && !keypassTarget(level, player.getUUID(), link)) continue;
            // The manager end carries no name; the reader end carries the stored reader name.
            if (appendPath(level, player, links, new Link(source, manager.instanceId,
                    KEYPASS_MANAGER, link.position(), link.id(), KEYPASS_READER, "", link.name()))) return true;
        }
        return false;
    }

    private static boolean appendDoorLinks(ServerLevel level, ServerPlayer player, AccessRegistry registry,
                                           AccessTerminalEntity terminal, List<Link> links) {
        // A terminal without a terminal id, or whose entry resolves to another loaded reader,
        // draws no door links.
        AccessRegistry.Entry entry = terminal.terminalId == null ? null : registry.find(terminal.terminalId);
        if (loadedReader(level, entry) != terminal) return false;
        int doorCount = 0;
        BlockPos source = terminal.getBlockPos();
        // Only a keypass reader puts its reader name on the source end.
        String name = terminal instanceof KeypassTerminalEntity reader ? KeypassData.get(level).readerName(reader) : "";
        for (AccessRegistry.DoorLink link : AccessDoorService.doors(level, entry)) {
            // More than 64 doors on one reader stops this reader's doors and marks the result
            // truncated.
            if (++doorCount > 64) return true;
            if (!admissible(level, source, terminal.instanceId, link)) continue;
            IndustrialDoorEntity door = loadedDoor(level, link);
            // By operator precedence, a loaded door is drawn when it is visible over the frequency
            // network or the player may configure it; a door that is not loaded is skipped.
            if (door == null || !radioTarget(level, terminal.instanceId, link.instance(), link.position())
                    && !AccessDoorService.canConfigureOwner(player.getUUID(), door)) continue;
            if (appendPath(level, player, links, new Link(source, terminal.instanceId, "reader",
                    door.getBlockPos(), door.doorInstanceId, "door", name, ""))) return true;
        }
        return false;
    }

    private static boolean radioTarget(ServerLevel level, UUID source, UUID target, BlockPos position) {
        // The target's chunk must be loaded even when the frequency network sees the target.
        return loaded(level, position) && FrequencyNetwork.get(level).visible(level, source, target);
    }

    private static boolean appendRelayLinks(ServerLevel level, ServerPlayer player,
                                            AccessTerminalEntity terminal, List<Link> links) {
        FrequencyNetwork network = FrequencyNetwork.get(level);
        for (FrequencyEndpoint peer : network.visiblePeers(level, terminal.instanceId)) {
            // Only peers that are terminals are drawn here.
            if (!peer.type().terminal()) continue;
            List<FrequencyEndpoint> path = network.visualPath(level, terminal.instanceId, peer.id());
            // A direct path of two endpoints is drawn only when one end is itself a relay; longer
            // paths always go through appendHops, and a path with fewer than two endpoints adds
            // nothing.
            if (path.size() < 3 && !network.relay(terminal.instanceId) && !network.relay(peer.id())) continue;
            if (appendHops(level, player, links, path, new Link(terminal.getBlockPos(),
                    terminal.instanceId, RELAY, peer.pos(), peer.id(), RELAY))) return true;
        }
        return false;
    }

    // Paths with intermediate relays are drawn hop by hop.
    private static boolean appendPath(ServerLevel level, ServerPlayer player, List<Link> links, Link link) {
        // A path of two endpoints or fewer is checked as one direct line.
        List<FrequencyEndpoint> path = FrequencyNetwork.get(level).visualPath(level, link.sourceId(), link.targetId());
        return path.size() > 2 ? appendHops(level, player, links, path, link) : appendVisible(level, player, links, link);
    }

    private static boolean appendHops(ServerLevel level, ServerPlayer player,
                                      List<Link> links, List<FrequencyEndpoint> path, Link link) {
        // Example path A, R, B gives two hops: A to R keeps the original source kind and name with
        // a relay target, then R to B has a relay source with the original target kind and name.
        for (int i = 1; i < path.size(); i++) {
            FrequencyEndpoint from = path.get(i - 1), to = path.get(i);
            boolean first = i == 1, last = i == path.size() - 1;
            if (appendVisible(level, player, links, new Link(from.pos(), from.id(),
                    first ? link.sourceKind() : RELAY, to.pos(), to.id(),
                    last ? link.targetKind() : RELAY,
                    first ? link.sourceName() : "", last ? link.targetName() : ""))) return true;
        }
        return false;
    }

    // Adds the link unless it duplicates a relay hop; returns true only when the link limit is reached.
    private static boolean appendVisible(ServerLevel level, ServerPlayer player, List<Link> links, Link link) {
        // Hops whose ends are more than 64 blocks apart, more than 128 from the player, or in
        // unloaded chunks are dropped, and that does not count as truncation.
        if (!inRange(link.sourceRoot(), link.targetRoot()) || !near(player, link.sourceRoot(), TARGET_RADIUS)
                || !near(player, link.targetRoot(), TARGET_RADIUS) || !loaded(level, link.sourceRoot())
                || !loaded(level, link.targetRoot()))
            return false;
        boolean relay = relayHop(link);
        for (int i = 0; i < links.size(); i++) {
            Link other = links.get(i);
            // Duplicates are matched in both directions, but only when the new or the existing
            // link is a relay hop; two direct links between the same pair are both kept.
            if (!sameHop(link, other) || !relay && !relayHop(other)) continue;
            // A direct link replaces a relay hop for the same pair; a relay hop replaces another
            // only when it brings a target name the other lacks. Either way, the new link is not
            // added as a further entry.
            if (!relay || !link.targetName().isEmpty() && other.targetName().isEmpty()) links.set(i, link);
            return false;
        }
        // The limit is checked only before adding a new entry, so replacing an entry in place
        // still works when the list is full.
        if (links.size() >= MAX_LINKS) return true;
        links.add(link);
        return false;
    }

    private static boolean relayHop(Link link) {
        return link.sourceKind().equals(RELAY) || link.targetKind().equals(RELAY);
    }

    private static boolean sameHop(Link a, Link b) {
        // Order does not matter: A to B matches B to A.
        return a.sourceId().equals(b.sourceId()) && a.targetId().equals(b.targetId())
                || a.sourceId().equals(b.targetId()) && a.targetId().equals(b.sourceId());
    }

    private TerminalLinks() {}
}
