/*
 * Decides server-side whether industrial doors may be configured, linked to access readers, and
 * opened, and keeps the door, reader, frequency and automation records consistent with each other.
 * Reader-to-door reach is computed from two sources, the registry's legacy links filtered by the
 * frequency network and frequency peers or senders, and both doors() and readers() merge them.
 * Badge and PIN activations run guards, then openDoors, which picks the openable doors before
 * consuming access and writing a timed grant onto each door. shouldOpen and holdOpenUntil later
 * read that grant back, along with button requests, redstone and camera automation, so the grant
 * fields (accessOpenUntil, accessRequester) are the state shared between the activation and the
 * per-tick paths.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.door.DoorMotionConfig;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorManager;
import fr.calvotia.industrialfacilities.door.IndustrialDoorStyle;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.security.AutomationOutputs;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;
import fr.calvotia.industrialfacilities.supervision.NetworkView;
import fr.calvotia.industrialfacilities.supervision.SignalTraffic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Server-side access checks and door/reader linking. */
public final class AccessDoorService {
    private AccessDoorService() {}
    /**
     * Compared against squared distance to the block centre, so the reach is 8 blocks: at 8.0
     * blocks the squared value 64 still passes, at 8.1 it is 65.61 and fails.
     */
    private static final double INTERACTION_RANGE_SQUARED = 64.0D;

    /** Returns the door controller for a door block (the block itself or its owner), or null. */
    public static IndustrialDoorEntity resolveDoor(Level level, BlockPos pos) {
        if (!loaded(level, pos)) return null;
        if (!(level.getBlockEntity(pos) instanceof IndustrialDoorEntity part)) return null;
        // A part with a positive size is treated as the controller itself; any other part must
        // name an owner whose loaded block entity is also a door with positive size, otherwise
        // null is returned.
        if (part.size > 0) return part;
        if (part.owner == null || !loaded(level, part.owner) || !(level.getBlockEntity(part.owner) instanceof IndustrialDoorEntity controller) || controller.size <= 0) return null;
        return controller;
    }

    /** Chunk-loaded check, delegating to TerminalLinks on the server. */
    private static boolean loaded(Level level, BlockPos pos) {
        // Client levels have no TerminalLinks data, so they fall back to the level's own chunk
        // check.
        return level instanceof ServerLevel server ? TerminalLinks.loaded(server, pos) : level.hasChunkAt(pos);
    }

    /**
     * Assigns a random id only once; later calls return the stored id without registering or
     * syncing again. Registration happens only when the door sits in a server level, and sync runs
     * after it so clients see the new id.
     */
    public static UUID ensureId(IndustrialDoorEntity door) {
        if (door.doorInstanceId == null) {
            door.doorInstanceId = UUID.randomUUID();
            if (door.getLevel() instanceof ServerLevel level) registerDoor(level, door);
            door.sync();
        }
        return door.doorInstanceId;
    }

    public static void registerDoor(ServerLevel level, IndustrialDoorEntity door) {
        // The registry keys the door by its dimension name, its block position and its instance id
        // together.
        AccessRegistry.get(level.getServer()).registerDoor(level.dimension().location().toString(), door.getBlockPos(), door.doorInstanceId);
    }

    public static boolean isSecured(IndustrialDoorEntity door) {
        // A door counts as secured only on the server, with an id, and when at least one reader
        // reaches it through either a legacy link or a frequency sender.
        return door.getLevel() instanceof ServerLevel level && door.doorInstanceId != null && !readers(level, door.doorInstanceId).isEmpty();
    }

    /** Returns doors targeted by a reader, through legacy links and frequency peers. */
    public static List<AccessRegistry.DoorLink> doors(ServerLevel level, AccessRegistry.Entry reader) {
        FrequencyNetwork network = FrequencyNetwork.get(level);
        // The insertion-ordered set drops duplicates when a door is reachable both ways, keeping
        // legacy links first; the result is returned as an unmodifiable copy.
        LinkedHashSet<AccessRegistry.DoorLink> result = new LinkedHashSet<>();
        for (AccessRegistry.DoorLink door : reader.doors()) {
            if (network.legacy(reader.instanceId(), door.instance())) result.add(door);
        }
        for (FrequencyEndpoint device : network.peers(level, reader.instanceId())) {
            // Frequency doors are given the reader's dimension, not one read from the endpoint.
            if (device.type() == FrequencyEndpoint.Type.DOOR) result.add(new AccessRegistry.DoorLink(reader.dimension, device.pos(), device.id()));
        }
        return List.copyOf(result);
    }


    /** Returns readers that reach the given door, through legacy links or frequency senders. */
    public static Collection<AccessRegistry.Entry> readers(ServerLevel level, UUID door) {
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        FrequencyNetwork network = FrequencyNetwork.get(level);
        // Unlike doors(), the mutable set is returned directly rather than a copy.
        LinkedHashSet<AccessRegistry.Entry> result = new LinkedHashSet<>();
        for (AccessRegistry.Entry reader : registry.readers(door)) {
            if (network.legacy(reader.instanceId(), door)) result.add(reader);
        }
        for (FrequencyEndpoint device : network.senders(level, door)) {
            // Only endpoint types that report themselves as readers are considered; other senders
            // on the same frequency are ignored.
            if (!device.type().reader()) continue;
            AccessRegistry.Entry reader = registry.byInstance(device.id());
            // The endpoint must match the registered reader's owner, position and dimension.
            if (reader != null && reader.owner.equals(device.owner()) && reader.position.equals(device.pos()) && reader.dimension.equals(level.dimension().location().toString())) result.add(reader);
        }
        return result;
    }

    /** Whether the player may edit the door's settings. */
    public static boolean canConfigure(Player player, IndustrialDoorEntity door) {
        // A door of size 0 is a non-controller part and is never configurable; a door with no
        // recorded placer lets anyone through this check, leaving the decision to
        // canConfigureOwner.
        return door.getLevel() instanceof ServerLevel level && player.level() == level && door.size != 0 && (door.placedBy == null || door.placedBy.equals(player.getUUID())) && canConfigureOwner(player.getUUID(), door);
    }

    /** Whether the owner matches the door's automation owner and every registered reader's owner. */
    public static boolean canConfigureOwner(UUID owner, IndustrialDoorEntity door) {
        if (owner == null || !(door.getLevel() instanceof ServerLevel level) || door.size == 0) return false;
        if (door.automationOwner != null && !door.automationOwner.equals(owner)) return false;
        // A door without an id has no registry readers, so only the automation owner check
        // applies.
        if (door.doorInstanceId == null) return true;
        // Only readers the registry lists for the door are checked, not frequency senders; an
        // empty list passes because allMatch is true on an empty stream.
        return AccessRegistry.get(level.getServer()).readers(door.doorInstanceId).stream().allMatch(reader -> reader.owner.equals(owner));
    }

    /** Applies a redstone-link opt-in chosen by the maker. */
    public static boolean setAllowRedstone(Player player, IndustrialDoorEntity door, boolean allow) {
        // Each setter below runs the same guard first and returns false without changing anything
        // when it fails, so callers can tell a refused change from an applied one.
        if (!canChangeSettings(player, door)) return false;
        door.allowLinkedRedstone = allow;
        door.sync();
        return true;
    }

    /** Lets camera monitors automate the door; the first enabling player becomes the automation owner. */
    public static boolean setAllowCameraAutomation(Player player, IndustrialDoorEntity door, boolean allow) {
        if (!canChangeSettings(player, door)) return false;
        door.allowCameraAutomation = allow;
        // Disabling automation keeps the recorded owner, so a later re-enable by another player
        // does not take ownership.
        if (allow && door.automationOwner == null) door.automationOwner = player.getUUID();
        door.sync();
        return true;
    }

    /** Toggles forced closing. */
    public static boolean setForcedClosing(Player player, IndustrialDoorEntity door, boolean enabled) {
        if (!canChangeSettings(player, door)) return false;
        door.forcedClosing = enabled;
        door.sync();
        return true;
    }

    /** Sets half opening on mesh doors. */
    public static boolean setHalfOpening(Player player, IndustrialDoorEntity door, boolean enabled) {
        // Other styles are refused even for a permitted player.
        if (door.style() != IndustrialDoorStyle.MESH || !canChangeSettings(player, door)) return false;
        door.halfOpening = enabled;
        door.sync();
        return true;
    }

    /** Stores the iris opening percentage (0 to 100) on iris doors. */
    public static boolean setIrisOpening(Player player, IndustrialDoorEntity door, int percent) {
        // Bounds are inclusive: 0 and 100 are stored, -1 or 101 return false before any permission
        // check.
        if (percent < 0 || percent > 100 || door.style() != IndustrialDoorStyle.IRIS || !canChangeSettings(player, door)) return false;
        door.irisOpeningPercent = percent;
        door.sync();
        return true;
    }

    private static boolean canChangeSettings(Player player, IndustrialDoorEntity door) {
        // Liveness and the 8-block reach are checked first, then the full ownership rules of
        // canConfigure.
        return player.isAlive() && !outsideInteractionRange(player, door.getBlockPos()) && canConfigure(player, door);
    }

    private static boolean outsideInteractionRange(Player player, BlockPos pos) {
        return player.distanceToSqr(pos.getCenter()) > INTERACTION_RANGE_SQUARED;
    }

    /** Whether the door should be open: access grants, buttons, redstone, then camera automation. */
    public static boolean shouldOpen(ServerLevel level, IndustrialDoorEntity door) {
        TerminalControlData controls = TerminalControlData.get(level);
        // A control block clears both pending button requests and any badge grant, so the door
        // does not reopen when the block lifts.
        if (controls.blocksDoor(level, door)) {
            controls.cancelDoorRequests(door.doorInstanceId);
            cancelAccessRequest(door);
            return false;
        }
        // The alarm only stops signal traffic and leaves the grant fields untouched, so a grant
        // that has not expired can hold the door again once the alarm ends.
        if (IndustrialDoorManager.fireAlarmActive(level, door)) {
            SignalTraffic.stop(level, door.accessRequester, door.accessRequester, door.doorInstanceId);
            return false;
        }
        // A live access grant holds the door open while its requester is unlocked and still linked.
        if (level.getGameTime() < door.accessOpenUntil && !controls.locked(door.accessRequester) && stillLinkedRequester(level, door)) {
            SignalTraffic.maintainUntil(level, door.accessRequester, door.accessRequester, door.doorInstanceId, NetworkView.SignalKind.OPEN, door.accessOpenUntil);
            return true;
        }
        // Reaching here means any grant has expired, its requester is locked, or it is no longer
        // linked, so it is cleared before the lower-priority sources are tried.
        cancelAccessRequest(door);
        if (controls.buttonRequests(level, door)) return true;
        // Reads as (secured and redstone not allowed) or no signal: a powered unsecured door
        // opens, a powered secured door opens only with the opt-in, and every other case is left
        // to camera automation.
        if (isSecured(door) && !door.allowLinkedRedstone || !level.hasNeighborSignal(door.getBlockPos())) {
            return door.allowCameraAutomation && AutomationOutputs.active(level, door.getBlockPos(), "door", door.doorInstanceId);
        }
        return true;
    }

    private static void cancelAccessRequest(IndustrialDoorEntity door) {
        // Nothing to clear means no signal stop and no needless sync.
        if (door.accessOpenUntil == 0L && door.accessRequester == null) return;
        // The signal is stopped while the requester id is still known, before it is nulled below.
        if (door.getLevel() instanceof ServerLevel level) SignalTraffic.stop(level, door.accessRequester, door.accessRequester, door.doorInstanceId);
        door.accessOpenUntil = 0L;
        door.accessRequester = null;
        door.sync();
    }

    /** Returns the game tick until which access or buttons hold the door open, or 0. */
    public static long holdOpenUntil(ServerLevel level, IndustrialDoorEntity door) {
        TerminalControlData controls = TerminalControlData.get(level);
        if (controls.blocksDoor(level, door) || IndustrialDoorManager.fireAlarmActive(level, door)) return 0L;
        long access = door.accessOpenUntil > level.getGameTime() && !controls.locked(door.accessRequester) && stillLinkedRequester(level, door) ? door.accessOpenUntil : 0L;
        return Math.max(access, controls.buttonOpenUntil(level, door));
    }

    private static boolean stillLinkedRequester(ServerLevel level, IndustrialDoorEntity door) {
        // A grant with no requester counts as linked, and a reader entry without an instance id
        // matches any requester.
        return door.accessRequester == null || readers(level, door.doorInstanceId).stream()
                .anyMatch(reader -> reader.instanceId() == null || door.accessRequester.equals(reader.instanceId()));
    }

    /**
     * Whether the reader shows access, and the latest tick until which a linked door is held open.
     */
    record ReaderScreen(boolean granted, long until) {
        private static final ReaderScreen IDLE = new ReaderScreen(false, 0L);
    }

    /** Whether the reader's screen should show access granted. */
    public static boolean readerGranted(AccessTerminalEntity terminal) {
        return readerScreen(terminal).granted();
    }

    /** Computes the reader's screen state from its linked doors. */
    static ReaderScreen readerScreen(AccessTerminalEntity terminal) {
        // Encoders, banks, locked-down or unregistered terminals and non-resolving parts always
        // show the idle screen.
        if (!(terminal.getLevel() instanceof ServerLevel level) || terminal.encoder || terminal.bank || terminal.isLockedDown() || terminal.terminalId == null || AccessTerminalEntity.resolve(level, terminal.getBlockPos()) != terminal) return ReaderScreen.IDLE;
        AccessRegistry.Entry reader = AccessRegistry.get(level.getServer()).find(terminal.terminalId);
        // The registry entry must resolve to this exact loaded terminal, not merely to some reader
        // at that id.
        if (TerminalLinks.loadedReader(level, reader) != terminal) return ReaderScreen.IDLE;
        long now = level.getGameTime();
        long until = 0L;
        boolean granted = false;
        boolean hasUnloadedDoor = false;
        for (AccessRegistry.DoorLink link : doors(level, reader)) {
            if (!TerminalLinks.admissible(level, terminal.getBlockPos(), terminal.instanceId, link)) continue;
            // Unloaded doors fall back to the terminal's last granted state.
            if (!TerminalLinks.loaded(level, link.position())) { hasUnloadedDoor = true; continue; }
            IndustrialDoorEntity door = TerminalLinks.loadedDoor(level, link);
            if (door == null) continue;
            // A door still travelling (progress above zero) keeps the screen granted even after
            // its target is closed.
            if (door.accessOpenUntil > now || door.targetOpen || door.progress > 0.0F) {
                granted = true;
                // A door that is only closing marks access as granted but adds nothing to until,
                // so until stays 0 if every lit door is closing.
                if (door.accessOpenUntil > now || door.targetOpen) until = Math.max(until, holdOpenUntil(level, door));
            }
        }
        // Reads as granted, or (an unloaded door exists and the terminal was already granted);
        // with no unloaded door the stored state is ignored.
        return new ReaderScreen(granted || hasUnloadedDoor && terminal.accessGranted, until);
    }

    /**
     * Clears every record tied to the old door id in turn; registry invalidation returns the
     * readers that lost the door so their screens can be recomputed afterwards.
     */
    public static void clearControllerLinks(ServerLevel level, BlockPos position, UUID oldInstance) {
        FrequencyNetwork.remove(level, oldInstance, position);
        TerminalControlData.get(level).forgetDoor(oldInstance);
        Set<AccessRegistry.Entry> readers = AccessRegistry.get(level.getServer()).invalidateDoor(level.dimension().location().toString(), position, oldInstance);
        for (AccessRegistry.Entry entry : readers) {
            AccessTerminalEntity reader = TerminalLinks.loadedReader(level, entry);
            if (reader != null) reader.updateAccessState();
        }
        AutomationOutputs.forgetDoor(level, position);
        CameraTerminalEntity.doorRemoved(level, position);
    }

    public static void dismantle(ServerLevel level, IndustrialDoorEntity door) {
        // Links are cleared while the old id is still set, since the id is nulled right after.
        clearControllerLinks(level, door.getBlockPos(), door.doorInstanceId);
        door.doorInstanceId = null;
        door.accessOpenUntil = 0L;
        door.accessRequester = null;
        door.allowLinkedRedstone = false;
        door.allowCameraAutomation = false;
        door.automationOwner = null;
    }

    /** Groups two readers owned by the player so they share the same doors. */
    public static AccessBadges.Result linkReaders(ServerPlayer player, UUID selected, AccessTerminalEntity target) {
        // Target checks come first so a bad target is reported before ownership; the target must
        // be an assembled, loaded controller part within 8 blocks of the player.
        if (!(target.getLevel() instanceof ServerLevel level) || player.level() != level || !player.isAlive() || target.encoder || target.bank || outsideInteractionRange(player, target.getBlockPos()) || !TerminalLinks.loaded(level, target.getBlockPos()) || AccessTerminalEntity.resolve(level, target.getBlockPos()) != target) {
            return AccessBadges.Result.fail("Le lecteur cibl\u00e9 doit \u00eatre assembl\u00e9 et \u00e0 port\u00e9e.");
        }
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        AccessRegistry.Entry source = registry.find(selected);
        // Both the target and the selected registry entry must belong to this player.
        if (!target.isOwner(player) || source == null || !source.owner.equals(player.getUUID())) {
            return AccessBadges.Result.fail("Les deux lecteurs doivent t'appartenir.");
        }
        if (TerminalLinks.loadedReader(level, source) == null) {
            return AccessBadges.Result.fail("Le lecteur s\u00e9lectionn\u00e9 doit \u00eatre assembl\u00e9 et charg\u00e9 dans cette dimension.");
        }
        if (!TerminalLinks.inRange(source.position, target.getBlockPos())) {
            return AccessBadges.Result.fail("Les lecteurs doivent \u00eatre \u00e0 64 blocs maximum les uns des autres.");
        }
        // ensureCode may issue the target's id, so the registry lookup by it is done only
        // afterwards.
        UUID targetId = target.ensureCode();
        if (TerminalLinks.loadedReader(level, registry.find(targetId)) != target) {
            return AccessBadges.Result.fail("Le lecteur cibl\u00e9 n'est pas enregistr\u00e9 \u00e0 cet emplacement.");
        }

        // The switch has no default, so each grouping outcome must have its own branch for it to
        // compile.
        return switch (registry.groupReaders(selected, targetId)) {
            case LINKED -> {
                target.updateAccessState();
                // Read after grouping so the count includes the newly joined reader.
                int readerCount = registry.find(targetId).readerCount();
                yield AccessBadges.Result.success("Lecteurs li\u00e9s : " + readerCount + " lecteurs partagent les m\u00eames portes.");
            }
            case ALREADY_LINKED -> AccessBadges.Result.fail("Ces lecteurs sont d\u00e9j\u00e0 dans le m\u00eame groupe.");
            case TOO_MANY_READERS -> AccessBadges.Result.fail("Ce groupe a atteint la limite de 64 lecteurs.");
            case TOO_FAR -> AccessBadges.Result.fail("Chaque lecteur doit \u00eatre \u00e0 64 blocs maximum des autres lecteurs et de chaque porte du groupe.");
            case DIFFERENT_DOORS -> AccessBadges.Result.fail("Ces lecteurs commandent des portes diff\u00e9rentes. Efface les liaisons du lecteur \u00e0 d\u00e9placer avant de le joindre au groupe.");
            case INCOMPATIBLE -> AccessBadges.Result.fail("Impossible de regrouper ces lecteurs.");
        };
    }

    /** Adds one verified, loaded same-dimension door to a registered reader. */
    public static AccessBadges.Result link(Player player, UUID source, IndustrialDoorEntity door) {
        // Each check returns its own failure message, ordered from reader ownership to door state,
        // range and door ownership.
        if (!(player instanceof ServerPlayer) || !(door.getLevel() instanceof ServerLevel level)) {
            return AccessBadges.Result.fail("Liaison impossible.");
        }
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        AccessRegistry.Entry reader = registry.find(source);
        BlockPos doorPos = door.getBlockPos();
        if (reader == null || !reader.owner.equals(player.getUUID())) {
            return AccessBadges.Result.fail("Vous n'\u00eates pas le cr\u00e9ateur de ce terminal.");
        }
        if (!player.isAlive() || player.level() != level || TerminalLinks.loadedReader(level, reader) == null) {
            return AccessBadges.Result.fail("Le terminal lecteur doit \u00eatre assembl\u00e9 et charg\u00e9 dans cette dimension.");
        }
        // The door passed in must be the resolved controller, so clicking a non-controller part
        // fails here.
        if (!TerminalLinks.loaded(level, doorPos) || resolveDoor(level, doorPos) != door) {
            return AccessBadges.Result.fail("La porte doit \u00eatre assembl\u00e9e et charg\u00e9e.");
        }
        if (!TerminalLinks.inRange(reader.position, doorPos)) {
            return AccessBadges.Result.fail("La porte doit se trouver \u00e0 64 blocs maximum du terminal lecteur.");
        }
        if (!canConfigure(player, door)) {
            return AccessBadges.Result.fail("Cette porte appartient d\u00e9j\u00e0 \u00e0 un autre r\u00e9seau d'acc\u00e8s.");
        }
        // The id is issued only after every permission and range check has passed.
        UUID doorId = ensureId(door);
        AccessRegistry.DoorLink key = new AccessRegistry.DoorLink(level.dimension().location().toString(), doorPos, doorId);
        // The key includes dimension, position and id, so a door rebuilt with a new id at the same
        // spot is not treated as already linked.
        if (reader.doors().contains(key)) {
            return AccessBadges.Result.fail("Cette porte est d\u00e9j\u00e0 li\u00e9e au terminal.");
        }
        if (!registry.allReadersInRange(reader, key)) {
            return AccessBadges.Result.fail("La porte doit \u00eatre \u00e0 64 blocs maximum de chaque lecteur du groupe.");
        }
        // Computed before linking, since isSecured would be true once the link exists.
        boolean firstBinding = !isSecured(door);
        if (!registry.link(source, key)) {
            return AccessBadges.Result.fail("Ce terminal a atteint la limite de 64 portes.");
        }
        // A door's first reader binding starts with linked redstone disabled.
        if (firstBinding) door.allowLinkedRedstone = false;
        door.sync();
        int readerCount = reader.readerCount();
        // Grouped readers share doors, so the message counts the whole group when more than one
        // reader is present.
        return AccessBadges.Result.success(readerCount > 1
                ? "Porte li\u00e9e aux " + readerCount + " lecteurs du groupe."
                : "Porte li\u00e9e au terminal " + source + ".");
    }

    public static AccessBadges.Result activate(Player player, AccessTerminalEntity terminal, ItemStack badge) {
        // A single badge is tried without the wallet badge-id rule.
        return activate(player, terminal, List.of(badge), false);
    }

    /** Tries the badges from a wallet; only badges carrying a badge id are accepted. */
    public static AccessBadges.Result activateFromWallet(Player player, AccessTerminalEntity terminal, List<ItemStack> badges) {
        return activate(player, terminal, badges, true);
    }

    private static AccessBadges.Result activate(Player player, AccessTerminalEntity terminal, List<ItemStack> badges, boolean wallet) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(terminal.getLevel() instanceof ServerLevel level)
                || terminal.encoder || terminal.bank || terminal instanceof KeypassTerminalEntity || terminal.terminalId == null) {
            return AccessBadges.Result.fail("Ce lecteur n'est pas configur\u00e9.");
        }
        if (!player.isAlive() || player.level() != level || outsideInteractionRange(player, terminal.getBlockPos())
                || AccessTerminalEntity.resolve(level, terminal.getBlockPos()) != terminal) {
            return AccessBadges.Result.fail("Le terminal est hors de port\u00e9e.");
        }
        // Returns a translation key rather than a message, as do the wallet and lockdown failures
        // further down.
        if (terminal.isLockedDown()) return AccessBadges.Result.fail("gui.industrial_facilities.terminal_control.locked");
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        AccessRegistry.Entry reader = registry.find(terminal.terminalId);
        if (TerminalLinks.loadedReader(level, reader) != terminal) return AccessBadges.Result.fail("Ce lecteur n'est plus enregistr\u00e9.");

        // The first usable badge is consumed; wallet badges must also carry a badge id.
        for (ItemStack badge : badges) {
            // Parsed as: skip if unusable, or if in wallet mode and the badge lacks a BadgeId.
            if (!AccessBadges.canUse(badge, terminal) || wallet && !AccessBadges.read(badge).hasUUID("BadgeId")) continue;
            // Only the first usable badge is tried; consumption is deferred into openDoors, and
            // its result is returned even when no door opens.
            return openDoors(level, registry, reader, terminal, () -> AccessBadges.consume(serverPlayer, badge));
        }
        if (wallet) return AccessBadges.Result.fail("gui.industrial_facilities.badge_wallet.denied");
        // Only the single-badge path reaches this line, where the list holds exactly that one
        // badge.
        return AccessBadges.Result.fail(AccessBadges.remaining(badges.getFirst()) == 0 ? "Ce badge est épuisé." : "Accès refusé : badge ou niveau insuffisant.");
    }

    /** Validates the supplied PIN against this exact terminal before opening any linked door. */
    public static String activateKeypass(ServerPlayer player, KeypassTerminalEntity terminal, String pin) {
        // The method returns short status codes, not display text.
        if (terminal.manager() || !KeypassData.validDevice(player, terminal) || outsideInteractionRange(player, terminal.getBlockPos())) return "link_denied";
        ServerLevel level = player.serverLevel();
        if (terminal.isLockedDown()) return "link_denied";
        AccessRegistry registry = AccessRegistry.get(level.getServer());
        AccessRegistry.Entry reader = registry.find(terminal.terminalId);
        if (TerminalLinks.loadedReader(level, reader) != terminal) return "not_configured";
        String rejected = terminal.checkPin(level, pin);
        // Any non-empty result from the PIN check is passed back as the rejection code.
        if (!rejected.isEmpty()) return rejected;
        // A PIN has nothing to consume, so the supplier always succeeds.
        return openDoors(level, registry, reader, terminal, () -> true).ok() ? "granted" : "no_door";
    }

    /**
     * Works in two phases: collect doors that can open, then consume access only if at least one
     * exists, so a badge is never used up on blocked doors.
     */
    private static AccessBadges.Result openDoors(ServerLevel level, AccessRegistry registry, AccessRegistry.Entry reader, AccessTerminalEntity terminal, BooleanSupplier consumeAccess) {
        List<IndustrialDoorEntity> doorsToOpen = new ArrayList<>();
        TerminalControlData controls = TerminalControlData.get(level);
        boolean lockdown = false;
        boolean fireAlarmActive = false;
        for (AccessRegistry.DoorLink link : doors(level, reader)) {
            if (!TerminalLinks.admissible(level, terminal.getBlockPos(), terminal.instanceId, link)) continue;
            IndustrialDoorEntity door = TerminalLinks.loadedDoor(level, link);
            if (door == null) continue;
            if (controls.blocksDoor(level, door)) { lockdown = true; continue; }
            if (IndustrialDoorManager.fireAlarmActive(level, door)) { fireAlarmActive = true; continue; }
            doorsToOpen.add(door);
        }
        if (doorsToOpen.isEmpty()) {
            // When both causes are present, the lockdown message wins over the fire alarm message.
            if (lockdown) return AccessBadges.Result.fail("gui.industrial_facilities.terminal_control.door_locked");
            return AccessBadges.Result.fail(fireAlarmActive ? "Porte verrouillée par une alarme incendie." : "Aucune porte liée disponible à ouvrir.");
        }
        // A failed consumption leaves every door untouched.
        if (!consumeAccess.getAsBoolean()) return AccessBadges.Result.fail("Ce badge est épuisé.");

        for (IndustrialDoorEntity door : doorsToOpen) {
            // Doors not yet fully open get their travel time beyond 40 ticks added to the hold time.
            int openingAllowance = door.isAtOpenLimit() ? 0 : Math.max(0, door.motionTicks(true) - DoorMotionConfig.DEFAULT_TICKS);
            // With a 5-second terminal this is 100 ticks; a door needing 60 ticks of motion
            // against the default adds 20, giving 120.
            int duration = terminal.openSeconds() * 20 + openingAllowance;
            // Another terminal's signal is stopped when this one takes over the door, so only one
            // requester shows as holding it.
            if (door.accessRequester != null && !door.accessRequester.equals(terminal.instanceId)) SignalTraffic.stop(level, door.accessRequester, door.accessRequester, door.doorInstanceId);
            door.accessOpenUntil = level.getGameTime() + duration;
            door.accessRequester = terminal.instanceId;
            SignalTraffic.maintainUntil(level, terminal.instanceId, terminal.instanceId, door.doorInstanceId, NetworkView.SignalKind.OPEN, door.accessOpenUntil);
            door.sync();
        }
        // The activating terminal is refreshed here, which is why refreshLinkedReaders skips its
        // id.
        terminal.updateAccessState();
        refreshLinkedReaders(level, registry, reader.id, doorsToOpen);
        return AccessBadges.Result.success("Acc\u00e8s autoris\u00e9.");
    }

    /**
     * Each other reader reaching an opened door is refreshed once, even if it reaches several of
     * them.
     */
    private static void refreshLinkedReaders(ServerLevel level, AccessRegistry registry, UUID activeReader, List<IndustrialDoorEntity> openedDoors) {
        Set<UUID> refreshed = new HashSet<>();
        refreshed.add(activeReader);
        for (IndustrialDoorEntity door : openedDoors) {
            for (AccessRegistry.Entry entry : readers(level, door.doorInstanceId)) {
                // Set.add returns false for an id already seen, including the active reader seeded
                // above.
                if (!refreshed.add(entry.id)) continue;
                AccessTerminalEntity reader = TerminalLinks.loadedReader(level, entry);
                if (reader != null) reader.updateAccessState();
            }
        }
    }
}
