/*
 * Builds the highlight boxes the network tablet shows for terminal links in the loaded client
 * world. collect walks the links up to TerminalLinks.MAX_LINKS and resolves each link's source and
 * target into an Outline, keyed by root position and instance id. A link whose source cannot be
 * resolved adds nothing, and an unresolved target drops only the target. Terminal endpoints go
 * through terminalAt, which NetworkTabletModels also uses, so outlines and rendered models agree
 * on which blocks match.
 */
package fr.calvotia.industrialfacilities.security.client;

import fr.calvotia.industrialfacilities.access.AccessTerminalBlock;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ControlTerminalEntity;
import fr.calvotia.industrialfacilities.access.KeypassTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalControlData;
import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorManager;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelStructure;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NetworkTabletOutlines {
    /**
     * One highlighted endpoint: root and instance identify it, kind selects matching and
     * rendering, and bounds is the world-space box.
     */
    public record Outline(BlockPos root, UUID instance, String kind, AABB bounds, int color) {
        /**
         * Storing an immutable copy keeps a mutable BlockPos passed in from changing the record
         * afterwards.
         */
        public Outline { root = root.immutable(); }
    }
    /**
     * Kind and color are left out of the key, so an endpoint reached by several links shows once.
     */
    private record Key(BlockPos root, UUID instance) {}

    /**
     * The box is 1.8 blocks tall and inset 1/16 at the sides, spanning depth 0.125 to 0.95 when
     * facing south. Other facings rotate it about the block centre; north, for example, gives z
     * from 0.05 to 0.875. Vertical facings throw.
     */
    public static AABB terminalBounds(BlockPos root, Direction facing) {
        double p = 0.0625, r = 1 - p, back = 0.125, front = 0.95;
        AABB base = switch (facing) {
            case SOUTH -> new AABB(p, 0, back, r, 1.8, front);
            case EAST -> new AABB(back, 0, 1 - r, front, 1.8, 1 - p);
            case NORTH -> new AABB(1 - r, 0, 1 - front, 1 - p, 1.8, 1 - back);
            case WEST -> new AABB(1 - front, 0, p, 1 - back, 1.8, r);
            default -> throw new IllegalArgumentException("Terminal facing must be horizontal");
        };
        return base.move(root.getX(), root.getY(), root.getZ());
    }

    /**
     * Only sizes 5 to 15 are accepted, and width and height are both passed as size.
     */
    public static AABB doorBounds(BlockPos origin, Direction facing, int size) {
        if (size < 5 || size > 15) throw new IllegalArgumentException("Invalid assembled door");
        return IndustrialDoorManager.frameBounds(origin, facing, size, size);
    }

    /**
     * Resolves the loaded access terminal at {@code pos} when it matches the given instance id and
     * endpoint kind. Shared by outline creation and {@link NetworkTabletModels} rendering.
     */
    static AccessTerminalEntity terminalAt(ClientLevel level, BlockPos pos, UUID id, String kind) {
        if (!level.hasChunkAt(pos)) return null;
        AccessTerminalEntity terminal = AccessTerminalEntity.resolve(level, pos);
        // The resolved terminal must sit exactly at pos and carry the requested id, so a terminal
        // resolved from elsewhere, or a replacement with a new id, is rejected.
        if (terminal == null || terminal.isRemoved() || !terminal.getBlockPos().equals(pos)
                || !id.equals(terminal.instanceId)) return null;
        // The kind must fit the terminal's subtype and mode. A control terminal in lockdown, for
        // example, matches "lockdown" but not "button". Unknown kinds never match.
        boolean match = switch (kind) {
            case "terminal", "relay" -> true;
            case "reader" -> TerminalControlData.reader(terminal);
            case "automation" -> terminal instanceof CameraTerminalEntity;
            case "button" -> terminal instanceof ControlTerminalEntity c && !c.lockdown();
            case "lockdown" -> terminal instanceof ControlTerminalEntity c && c.lockdown();
            case "keypass_manager" -> terminal instanceof KeypassTerminalEntity k && k.manager();
            case "keypass_reader" -> terminal instanceof KeypassTerminalEntity k && !k.manager();
            default -> false;
        };
        return match ? terminal : null;
    }

    /**
     * A null terminal yields null, which callers pass on to drop the outline; the facing feeds
     * terminalBounds.
     */
    private static Outline terminalOutline(AccessTerminalEntity terminal, BlockPos pos, UUID id, String kind, int color) {
        if (terminal == null) return null;
        Direction facing = terminal.getBlockState().getValue(AccessTerminalBlock.FACING);
        return new Outline(pos, id, kind, terminalBounds(pos, facing), color);
    }

    private static Outline source(ClientLevel level, TerminalLinks.Link link) {
        BlockPos pos = link.sourceRoot();
        UUID id = link.sourceId();
        String kind = link.sourceKind();
        return terminalOutline(terminalAt(level, pos, id, kind), pos, id, kind, NetworkTabletClient.sourceColor(kind));
    }

    /**
     * Returns null when the target chunk is unloaded or the block no longer fits the link's kind
     * and id.
     */
    private static Outline target(ClientLevel level, TerminalLinks.Link link) {
        BlockPos pos = link.targetRoot();
        if (!level.hasChunkAt(pos)) return null;
        // Access terminal targets are resolved through terminalAt before the generic BlockEntity lookup.
        if (link.targetKind().equals("keypass_reader")
                || link.targetKind().equals("terminal")
                || link.targetKind().equals("relay")) {
            return terminalOutline(terminalAt(level, pos, link.targetId(), link.targetKind()), pos,
                    link.targetId(), link.targetKind(), NetworkTabletClient.colorFor(link.sourceKind(), link.targetKind()));
        }
        BlockEntity at = level.getBlockEntity(pos);
        if (at == null || at.isRemoved()) return null;
        AABB bounds;
        if (link.targetKind().equals("door")) {
            if (!(at instanceof IndustrialDoorEntity door) || door.size == 0
                    || !link.targetId().equals(door.doorInstanceId)) return null;
            // Door bounds cover the whole door plane from its origin, size by height.
            bounds = door.plane().bounds(door.doorOrigin(), door.size, door.height());
        } else if (link.targetKind().equals("panel")) {
            if (!(at instanceof PanelBlockEntity)) return null;
            PanelStructure group = PanelStructure.find(level, pos);
            if (!group.valid()) return null;
            // The box starts at the linked block and grows to enclose every panel member.
            bounds = new AABB(pos);
            for (BlockPos member : group.blocks()) bounds = bounds.minmax(new AABB(member));
        } else {
            // Cameras must also match the link's instance id, emitters and alarms only their type,
            // and any other kind is dropped.
            boolean allowed = switch (link.targetKind()) {
                case "camera" -> at instanceof SecurityCameraEntity c && link.targetId().equals(c.instanceId);
                case "emitter" -> at instanceof SignalEmitterEntity;
                case "alarm" -> at instanceof AlarmBlockEntity;
                default -> false;
            };
            if (!allowed) return null;
            VoxelShape shape = level.getBlockState(pos).getShape(level, pos);
            // The box comes from the block's current shape; an empty shape yields no outline.
            if (shape.isEmpty()) return null;
            bounds = shape.bounds().move(pos.getX(), pos.getY(), pos.getZ());
        }
        // Non-terminal targets are colored as if linked from an "automation" source, whatever the
        // real source kind.
        return new Outline(pos, link.targetId(), link.targetKind(), bounds,
                NetworkTabletClient.colorFor("automation", link.targetKind()));
    }

    public static List<Outline> collect(ClientLevel level, List<TerminalLinks.Link> links) {
        // A missing level or an empty link list gives an empty list.
        if (level == null || links.isEmpty()) return List.of();
        Map<Key, Outline> result = new LinkedHashMap<>();
        int processed = 0;
        for (TerminalLinks.Link link : links) {
            // The counter rises before the check, so at most MAX_LINKS links are processed.
            if (++processed > TerminalLinks.MAX_LINKS) break;
            Outline a = source(level, link); if (a == null) continue;
            // putIfAbsent keeps the first outline seen for an endpoint, with its kind and color.
            result.putIfAbsent(new Key(a.root(), a.instance()), a);
            Outline b = target(level, link); if (b == null) continue;
            Key key = new Key(b.root(), b.instance());
            // Replacing an existing key in a LinkedHashMap keeps that key's original position in
            // the order.
            if (b.kind().equals("keypass_reader")) {
                // A keypass reader target replaces any earlier entry for the same endpoint.
                result.put(key, b);
            } else result.putIfAbsent(key, b);
        }
        // The result follows first-insertion order and cannot be modified.
        return List.copyOf(result.values());
    }

    private NetworkTabletOutlines() {}
}
