/*
 * Lists the devices an access terminal is linked to, and lets its owner drop a link to a device
 * that is offline, answering with a translation key. Control terminals take their targets from
 * TerminalControlData. Any other terminal uses its AccessRegistry entry, and only while the loaded
 * reader for that entry is this same terminal. A door counts as available when it is admissible by
 * range or frequency link and is loaded. Both listings are cut to MAX_LINKS.
 */
package fr.calvotia.industrialfacilities.access;

import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.supervision.SupervisionData;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TerminalDevices {
    public static final String UI = "gui.industrial_facilities.access.";
    /**
     * One cap serves both the door list and the control list, taking the larger of their two
     * limits.
     */
    public static final int MAX_LINKS = Math.max(AccessRegistry.MAX_DOORS, TerminalControlData.MAX_LINKS);

    public enum Kind { DOOR, TERMINAL, EMITTER }
    public record Link(UUID id, BlockPos position, Kind kind, boolean available, String name) {}

    public static List<Link> links(ServerLevel level, AccessTerminalEntity terminal) {
        var names = SupervisionData.get(level);
        if (terminal instanceof ControlTerminalEntity control) {
            // Sorting by position, then by id, keeps the order the same between calls; the sort
            // runs before the limit, so the cut keeps the lowest positions.
            return TerminalControlData.get(level).links(control).stream()
                    .sorted(Comparator.comparing(TerminalControlData.Target::position).thenComparing(TerminalControlData.Target::id))
                    .map(target -> new Link(target.id(), target.position(),
                            target.door() ? Kind.DOOR : target.emitter() ? Kind.EMITTER : Kind.TERMINAL,
                            TerminalControlData.available(level, control, target),
                            deviceName(level, names, terminal.creator, target)))
                    .limit(MAX_LINKS).toList();
        }
        var reader = reader(level, terminal);
        // A non-control terminal with no registry entry, or whose entry resolves to another loaded
        // block, has no devices.
        if (reader == null) return List.of();
        return AccessDoorService.doors(level, reader).stream()
                .map(link -> new Link(link.instance(), link.position(), Kind.DOOR, doorAvailable(level, terminal, link),
                        names.customName(terminal.creator, link.instance())))
                .limit(MAX_LINKS).toList();
    }

    // Falls back to the keypass reader name when a terminal has no custom name.
    private static String deviceName(ServerLevel level, SupervisionData names, UUID owner, TerminalControlData.Target target) {
        String custom = names.customName(owner, target.id());
        return custom.isEmpty() && target.terminal() ? KeypassData.get(level).readerName(target.id()) : custom;
    }

    public static String unlinkOffline(ServerPlayer player, AccessTerminalEntity terminal, UUID id, BlockPos position) {
        ServerLevel level = player.serverLevel();
        // Refused unless the player owns the terminal, is alive, is in the same level and within 8
        // blocks of its centre (64 is the squared distance), the terminal is not locked down and
        // it is still the entity resolved at its own position.
        if (!terminal.isOwner(player) || terminal.getLevel() != level || !player.isAlive() || terminal.isLockedDown()
                || player.distanceToSqr(terminal.getBlockPos().getCenter()) > 64.0
                || AccessTerminalEntity.resolve(level, terminal.getBlockPos()) != terminal) {
            return UI + "denied";
        }
        // A device joined by a frequency chip is not unlinked here; the chip has to be removed
        // first.
        if (FrequencyNetwork.get(level).connected(level, terminal.instanceId, id))
            return "gui.industrial_facilities.frequency.remove_chip";
        if (terminal instanceof ControlTerminalEntity control)
            return UI + TerminalControlData.get(level).unlinkOffline(level, control, id, position);
        var reader = reader(level, terminal);
        if (reader == null) return UI + "device_not_linked";
        for (var link : reader.doors()) {
            // Both id and position must match, so a request for a door that has moved finds
            // nothing.
            if (!link.instance().equals(id) || !link.position().equals(position)) continue;
            // A door that is reachable and loaded again keeps its link.
            if (doorAvailable(level, terminal, link)) return UI + "device_back_online";
            var registry = AccessRegistry.get(level.getServer());
            // unlinkDoor returns the registry entries it touched; each one whose reader is loaded
            // refreshes its access state, and unloaded ones are skipped.
            for (var member : registry.unlinkDoor(reader, link)) {
                var loaded = TerminalLinks.loadedReader(level, member);
                if (loaded != null) loaded.updateAccessState();
            }
            return UI + "device_unlinked";
        }
        return UI + "device_not_linked";
    }

    private static AccessRegistry.Entry reader(ServerLevel level, AccessTerminalEntity terminal) {
        var entry = AccessRegistry.get(level.getServer()).find(terminal.terminalId);
        // The entry is used only when its loaded reader is this same terminal object; otherwise
        // the terminal has no reader.
        return TerminalLinks.loadedReader(level, entry) == terminal ? entry : null;
    }

    private static boolean doorAvailable(ServerLevel level, AccessTerminalEntity terminal, AccessRegistry.DoorLink link) {
        // Available means admissible by range or frequency link, and the door is loaded at that
        // position with the matching instance id.
        return TerminalLinks.admissible(level, terminal.getBlockPos(), terminal.instanceId, link)
                && TerminalLinks.loadedDoor(level, link) != null;
    }

    private TerminalDevices() {}
}
