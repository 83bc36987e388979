/*
 * Runs a block-entity terminal that links security cameras to doors, alarms, panels and signal
 * emitters, and executes a stored camera program against them. Players link devices and save a
 * program tag, which CameraProgram validates and compiles against the current link views. While
 * running, each server tick checks that every programmed camera is still reachable. It then turns
 * camera stage transitions and entities entering, leaving or emptying a camera's view into jobs,
 * and advances those jobs; jobs call back into action to request device outputs. Pausing is the
 * common exit: it releases every requested output and signal, clears the per-run maps and records
 * the reason as the status key.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.access.AccessBadges;
import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.access.AccessRegistry;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalControlData;
import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.frequency.FrequencyEndpoint;
import fr.calvotia.industrialfacilities.frequency.FrequencyNetwork;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelStructure;
import fr.calvotia.industrialfacilities.supervision.NetworkView;
import fr.calvotia.industrialfacilities.supervision.SignalTraffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Relies on the inherited creator, instanceId, lockdown state and sync from AccessTerminalEntity.
 * Links come both from its own saved list and from the frequency network.
 */
public class CameraTerminalEntity extends AccessTerminalEntity {
    /**
     * A full visibility scan runs only when game time is a multiple of this value. Outputs are
     * also re-sent only on those ticks. Between scans, only cameras with pending empty jobs are
     * polled.
     */
    private static final int SCAN_INTERVAL_TICKS = 5;

    /**
     * Exposed to the program validator and compiler. The name is a per-kind display label, and
     * available reflects the device state at the moment the view was built.
     */
    public record LinkView(UUID id, String kind, BlockPos pos, String name, boolean available) {
    }
    /**
     * The position is the device's anchor block: the door block resolved by AccessDoorService, or
     * the origin of a panel group.
     */
    private record Link(UUID id, String kind, BlockPos pos) {
    }
    /**
     * Per-entity tracking for one camera. misses counts consecutive scans without the entity, and
     * lastSeen is the snapshot later passed to the exit jobs.
     */
    private static final class Observation {
        int misses;
        CameraProgram.Snapshot lastSeen;
    }

    /**
     * Locally stored links. link and loadAdditional cap these at 8 cameras and 16 other devices.
     */
    private final List<Link> links = new ArrayList<>();
    /**
     * Last on/off value requested per target id. Scan ticks re-send each value, or drop the entry
     * once the target becomes invalid.
     */
    private final Map<UUID, Boolean> outputs = new HashMap<>();
    /**
     * Camera id to entity UUID to observation. An empty inner map after a scan means the camera's
     * view emptied.
     */
    private final Map<UUID, Map<UUID, Observation>> visible = new HashMap<>();
    /**
     * Pending program jobs in queue order. enqueue keeps the total at or under
     * CameraProgram.MAX_JOBS.
     */
    private final List<CameraProgram.Job> jobs = new ArrayList<>();
    /**
     * Last stage revision consumed per camera. Only transitions after it become jobs, so each
     * transition is handled once.
     */
    private final Map<UUID, Long> stageSeen = new HashMap<>();
    /**
     * Reset token captured when stages were primed. A different token on a later tick pauses the
     * program as camera_reconfigured.
     */
    private final Map<UUID, UUID> stageResetSeen = new HashMap<>();
    private CompoundTag program = CameraProgram.empty();
    /**
     * Null means the program must be recompiled before use. It is cleared on load, on link
     * removal, when door pruning changes the program, and when a lockdown begins.
     */
    private CameraProgram.Program compiled;
    private boolean running;
    /**
     * Translation key shown for the terminal. pause sets it by appending the reason to the camera
     * prefix.
     */
    private String status = "gui.industrial_facilities.camera.stopped";
    /**
     * Set on the first locked-down tick so the release happens only once per lockdown.
     */
    private boolean suspendedForLockdown;

    public CameraTerminalEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public CompoundTag program() {
        return program.copy();
    }

    public boolean isRunning() {
        return running;
    }

    public String status() {
        return status;
    }

    /**
     * Prunes stale door links first, then numbers links within each kind in effectiveLinks order.
     * For example, camera, door, camera gives CAM01, PORTE01, CAM02. The list returned is
     * unmodifiable.
     */
    public List<LinkView> linkViews() {
        reconcileDoorLinks(true);
        List<LinkView> result = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Link link : effectiveLinks()) {
            // merge returns the running count for the kind, so each kind's numbering starts at 1.
            int index = counts.merge(link.kind, 1, Integer::sum);
            String prefix = switch (link.kind) {
                case "camera" -> "CAM";
                case "door" -> "PORTE";
                case "alarm" -> "AL";
                case "panel" -> "PAN";
                // Any kind not matched above, such as emitter, falls back to this prefix.
                default -> "RED";
            };
            result.add(new LinkView(
                    link.id,
                    link.kind,
                    link.pos,
                    prefix + String.format(Locale.ROOT, "%02d", index),
                    available(link)
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Called when a door block disappears. It visits every already-loaded chunk covering a square
     * of MAX_DISTANCE around the door, gathers camera terminals in range, and only afterwards
     * strips their door links anchored at that position.
     */
    public static void doorRemoved(ServerLevel level, BlockPos position) {
        int radius = TerminalLinks.MAX_DISTANCE;
        List<CameraTerminalEntity> nearby = new ArrayList<>();
        // Subtraction binds tighter than the shift, so the bound is computed in block units and
        // then converted to a chunk coordinate. The shift rounds toward negative infinity, so -5
        // >> 4 gives chunk -1.
        for (int x = position.getX() - radius >> 4; x <= position.getX() + radius >> 4; x++)
            for (int z = position.getZ() - radius >> 4; z <= position.getZ() + radius >> 4; z++) {
                // getChunkNow does not load chunks; unloaded ones return null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.getBlockEntities().values())
                    if (entity instanceof CameraTerminalEntity terminal && !terminal.isRemoved()
                            && TerminalLinks.inRange(terminal.getBlockPos(), position))
                        nearby.add(terminal);
            }
        for (CameraTerminalEntity terminal : nearby) terminal.discardDoorLinks(link -> link.pos.equals(position));
    }

    /**
     * Removes only door-kind links accepted by the predicate. If any were removed, it refreshes
     * the lockdown door record, drops their outputs and prunes them from the program. The identity
     * check treats a different returned tag as a changed program, which forces a recompile and a
     * pause with door_removed; otherwise only a sync is sent.
     */
    private void discardDoorLinks(Predicate<Link> discard) {
        Set<UUID> removed = new HashSet<>();
        links.removeIf(link -> {
            if (!link.kind.equals("door") || !discard.test(link)) return false;
            removed.add(link.id);
            return true;
        });
        if (removed.isEmpty()) return;
        recordLockdownDoorLinks();
        outputs.keySet().removeAll(removed);
        CompoundTag pruned = CameraProgram.withoutTargets(program, removed);
        if (pruned != program) {
            program = pruned;
            compiled = null;
            pause("door_removed");
        } else sync();
    }

    /**
     * Does nothing off the server or when no door link exists. A link is discarded when the
     * registry reports it obsolete. When inspectLoaded is true and the door's chunk is loaded, a
     * link is also discarded if the block is no longer a door, the door has size 0, or the door's
     * instance id differs. onLoad passes false, so only the registry check applies there.
     */
    private void reconcileDoorLinks(boolean inspectLoaded) {
        if (!(level instanceof ServerLevel serverLevel) || links.stream().noneMatch(link -> link.kind.equals("door"))) return;
        AccessRegistry registry = AccessRegistry.get(serverLevel.getServer());
        String dimension = serverLevel.dimension().location().toString();
        discardDoorLinks(link -> {
            if (registry.obsoleteDoorLink(dimension, link.pos, link.id)) return true;
            if (!inspectLoaded || !TerminalLinks.loaded(serverLevel, link.pos)) return false;
            BlockEntity blockEntity = serverLevel.getBlockEntity(link.pos);
            return !(blockEntity instanceof IndustrialDoorEntity door) || door.size == 0 || !link.id.equals(door.doorInstanceId);
        });
    }

    /**
     * Records only in-range door links under this terminal's instance id. Every change to the door
     * links calls this so the lockdown data matches the current list.
     */
    private void recordLockdownDoorLinks() {
        if (!(level instanceof ServerLevel server)) return;
        Set<UUID> doors = new HashSet<>();
        for (Link link : links)
            if (link.kind.equals("door") && TerminalLinks.inRange(worldPosition, link.pos)) doors.add(link.id);
        TerminalControlData.get(server).recordCameraDoors(instanceId, doors);
    }

    /**
     * Requires ownership, a living player in the same level, and that this exact entity still
     * resolves as the terminal at its position.
     */
    private boolean canOwn(ServerPlayer player) {
        return isOwner(player) && player.isAlive() && player.level() == level
                && AccessTerminalEntity.resolve(level, worldPosition) == this && !isRemoved();
    }

    /**
     * Squared distance 64 limits editing to within 8 blocks of the terminal's centre.
     */
    private boolean canEdit(ServerPlayer player) {
        return canOwn(player) && player.distanceToSqr(worldPosition.getCenter()) <= 64;
    }

    /**
     * Validates against live link views before touching any state. The program is then paused
     * before it is replaced, so after saving it is stopped and must be started again.
     */
    public AccessBadges.Result setProgram(ServerPlayer player, CompoundTag data) {
        if (!canEdit(player)) return fail("not_owner");
        CameraProgram.Validation result = CameraProgram.validate(data, linkViews());
        if (!result.ok()) return AccessBadges.Result.fail(result.error());

        pause("stopped");
        program = result.program().copy();
        compiled = CameraProgram.compile(program, linkViews());
        sync();
        return success("saved");
    }

    /**
     * Stopping just pauses. Starting recompiles and requires at least one camera. Each programmed
     * camera must resolve to an available camera link, and cameras whose program needs stages must
     * have stages enabled. A compile failure reported as IllegalArgumentException becomes
     * invalid_program.
     */
    public AccessBadges.Result setRunning(ServerPlayer player, boolean value) {
        if (!canEdit(player)) return fail("not_owner");
        if (!value) {
            pause("stopped");
            return success("stopped");
        }

        try {
            compiled = CameraProgram.compile(program, linkViews());
            if (compiled.cameras().isEmpty()) return fail("empty_program");
            for (UUID camera : compiled.cameras()) {
                Link cameraLink = find(camera);
                // find can return a non-camera link for the same id, so the kind is checked as
                // well.
                if (cameraLink == null || !cameraLink.kind.equals("camera") || !available(cameraLink)) return fail("camera_offline");
                if (compiled.requiresStages(camera)
                        && level.getBlockEntity(cameraLink.pos) instanceof SecurityCameraEntity cameraBlock
                        && !cameraBlock.stagesEnabled) return fail("stages_disabled");
            }
        } catch (IllegalArgumentException exception) {
            return fail("invalid_program");
        }

        // Clears leftovers from any earlier run before priming, so the new run starts with no
        // outputs, jobs or sightings.
        release();
        visible.clear();
        primeStages();
        running = true;
        status = "gui.industrial_facilities.camera.running";
        sync();
        return success("running");
    }

    /**
     * Snapshots the current stage revision and reset token per camera, so only transitions made
     * after this point produce jobs. Cameras that cannot be resolved stay absent, and tickServer
     * then defaults to the camera's current revision.
     */
    private void primeStages() {
        stageSeen.clear();
        stageResetSeen.clear();
        if (compiled == null) return;
        for (UUID id : compiled.cameras()) {
            Link link = find(id);
            if (link != null && level.getBlockEntity(link.pos) instanceof SecurityCameraEntity camera) {
                stageSeen.put(id, camera.stageRevision);
                stageResetSeen.put(id, camera.stageResetToken());
            }
        }
    }

    private static AccessBadges.Result fail(String key) {
        return AccessBadges.Result.fail("gui.industrial_facilities.camera." + key);
    }

    private static AccessBadges.Result success(String key) {
        return AccessBadges.Result.success("gui.industrial_facilities.camera." + key);
    }

    /**
     * Off the server, this is a plain copy of the stored links. On the server, stored links count
     * only while the network reports them as legacy. Non-camera devices come from this terminal's
     * peers, and cameras come only from endpoints sending to this terminal, so the direction
     * differs by kind.
     */
    private List<Link> effectiveLinks() {
        if (!(level instanceof ServerLevel server)) return List.copyOf(links);
        FrequencyNetwork network = FrequencyNetwork.get(server);
        ArrayList<Link> result = new ArrayList<>();
        for (Link link : links) if (network.legacy(instanceId, link.id)) result.add(link);
        for (FrequencyEndpoint peer : network.peers(server, instanceId)) {
            String kind = peer.type().cameraKind();
            if (!kind.isEmpty() && !kind.equals("camera")) result.add(new Link(peer.id(), kind, peer.pos()));
        }
        for (FrequencyEndpoint peer : network.senders(server, instanceId))
            if (peer.type() == FrequencyEndpoint.Type.CAMERA) result.add(new Link(peer.id(), "camera", peer.pos()));
        return result;
    }

    /**
     * Prefers a live network endpoint. Camera endpoints must be connected from the camera to this
     * terminal, and other endpoints from this terminal to them. A stored link is returned only
     * when the id is legacy on this server, or always when off the server.
     */
    private Link find(UUID id) {
        if (level instanceof ServerLevel server) {
            FrequencyNetwork network = FrequencyNetwork.get(server);
            FrequencyEndpoint peer = network.endpoint(id);
            if (peer != null && !peer.type().cameraKind().isEmpty()
                    && (peer.type() == FrequencyEndpoint.Type.CAMERA
                    ? network.connected(server, id, instanceId)
                    : network.connected(server, instanceId, id)))
                return new Link(id, peer.type().cameraKind(), peer.pos());
            if (!network.legacy(instanceId, id)) return null;
        }
        for (Link link : links) if (link.id.equals(id)) return link;
        return null;
    }

    /**
     * The device's chunk must be loaded. Without a frequency connection, it must also be within
     * TerminalLinks range and owned by this terminal's creator. In every case, the block entity's
     * instance id must match the link id. Cameras also need a loaded field, and doors a non-zero
     * size.
     */
    private boolean available(Link link) {
        if (!(level instanceof ServerLevel server) || !TerminalLinks.loaded(server, link.pos)) return false;
        BlockEntity target = server.getBlockEntity(link.pos);
        boolean frequency = link.kind.equals("camera")
                ? FrequencyNetwork.get(server).connected(server, link.id, instanceId)
                : FrequencyNetwork.get(server).connected(server, instanceId, link.id);
        if (!frequency && !TerminalLinks.inRange(worldPosition, link.pos)) return false;
        return switch (link.kind) {
            case "camera" -> target instanceof SecurityCameraEntity camera
                    && link.id.equals(camera.instanceId)
                    && (frequency || Objects.equals(creator, camera.creator))
                    && camera.fieldLoaded();
            // && binds tighter than ||, so a frequency connection skips both the owner check and
            // canConfigureOwner together.
            case "door" -> target instanceof IndustrialDoorEntity door
                    && door.size > 0
                    && link.id.equals(door.doorInstanceId)
                    && (frequency || Objects.equals(creator, door.automationOwner)
                    && AccessDoorService.canConfigureOwner(creator, door));
            case "alarm" -> target instanceof AlarmBlockEntity alarm
                    && link.id.equals(alarm.automationInstanceId)
                    && (frequency || Objects.equals(creator, alarm.automationOwner));
            case "panel" -> target instanceof PanelBlockEntity panel && panelAvailable(panel, link.id, frequency);
            case "emitter" -> target instanceof SignalEmitterEntity emitter
                    && link.id.equals(emitter.instanceId)
                    && (frequency || Objects.equals(creator, emitter.creator));
            default -> false;
        };
    }

    /**
     * Over frequency, the group is looked up under the panel's own automation owner; otherwise it
     * is looked up under this terminal's creator. Without frequency, every block of the group must
     * also be in range.
     */
    private boolean panelAvailable(PanelBlockEntity panel, UUID id, boolean frequency) {
        var group = panel.automationGroup(frequency ? panel.automationOwner : creator, id);
        return group != null && (frequency || group.blocks().stream().allMatch(pos -> TerminalLinks.inRange(worldPosition, pos)));
    }

    /**
     * Only unavailable devices can be dropped this way, and not during a lockdown. A device still
     * visible on the frequency network returns a frequency message instead of being unlinked.
     */
    public AccessBadges.Result unlinkOffline(ServerPlayer player, UUID id) {
        if (!canEdit(player) || isLockedDown()) return fail("link_denied");
        Link link = find(id);
        if (link == null) return fail("not_linked");
        if (available(link)) return fail("device_back_online");
        if (level instanceof ServerLevel server && FrequencyNetwork.get(server).visible(server, instanceId, id))
            return AccessBadges.Result.fail("gui.industrial_facilities.frequency.remove_chip");
        return removeLink(link);
    }

    /**
     * Removes the stored link and forces a recompile. The program tag itself is left unchanged
     * here, unlike in discardDoorLinks.
     */
    private AccessBadges.Result removeLink(Link link) {
        links.remove(link);
        recordLockdownDoorLinks();
        compiled = null;
        pause("stopped");
        return success("device_unlinked");
    }

    /**
     * The player must own the terminal and be within 8 blocks of the clicked block, and the block
     * must be loaded. Stale door links are pruned first so they neither block a new link nor get
     * chosen for removal.
     */
    public AccessBadges.Result link(ServerPlayer player, BlockPos pos, boolean remove) {
        if (!canOwn(player) || player.distanceToSqr(pos.getCenter()) > 64 || !(level instanceof ServerLevel server) || !TerminalLinks.loaded(server, pos))
            return fail("link_denied");
        reconcileDoorLinks(true);

        if (remove) {
            // For removal, a clicked door part maps to its anchor block, and any block of a linked
            // panel group maps to that group's stored anchor. The first link at either position is
            // removed.
            IndustrialDoorEntity door = AccessDoorService.resolveDoor(level, pos);
            BlockPos remembered = door == null ? pos : door.getBlockPos();
            Link old = null;
            PanelStructure panelGroup = level.getBlockEntity(pos) instanceof PanelBlockEntity ? PanelStructure.find(level, pos) : null;
            if (panelGroup != null && panelGroup.valid()) for (Link link : links) if (link.kind.equals("panel") && panelGroup.blocks().contains(link.pos)) {
                remembered = link.pos;
                break;
            }
            for (Link link : links) if (link.pos.equals(remembered) || link.pos.equals(pos)) {
                old = link;
                break;
            }
            if (old == null) return fail("not_linked");
            return removeLink(old);
        }

        UUID id;
        BlockPos at = pos;
        String kind;
        BlockEntity target = level.getBlockEntity(pos);
        // Each branch derives the link id, kind and anchor from the block entity type. Doors are
        // the fallback for blocks that are not devices of any other kind.
        if (target instanceof SecurityCameraEntity camera) {
            if (!Objects.equals(camera.creator, creator)) return fail("not_owner");
            id = camera.instanceId;
            kind = "camera";
        } else if (target instanceof SignalEmitterEntity emitter) {
            if (!Objects.equals(emitter.creator, creator)) return fail("not_owner");
            id = emitter.instanceId;
            kind = "emitter";
        } else if (target instanceof AlarmBlockEntity alarm) {
            // An alarm or panel with no automation owner yet can be claimed. One already owned by
            // someone else is refused.
            if (alarm.automationOwner != null && !Objects.equals(alarm.automationOwner, creator))
                return fail("not_owner");
            id = alarm.automationInstanceId;
            kind = "alarm";
        } else if (target instanceof PanelBlockEntity) {
            PanelStructure group = PanelStructure.find(level, pos);
            if (!group.valid()) return fail("panel_unavailable");
            for (BlockPos member : group.blocks()) {
                // Every panel block must be in range and have its neighbours in the panel's
                // directions loaded, and no block may already be linked. The group is anchored at
                // its origin and identified by its controller's automation id.
                if (!TerminalLinks.inRange(worldPosition, member) || !(level.getBlockEntity(member) instanceof PanelBlockEntity panel))
                    return fail("link_denied");
                for (Direction direction : PanelStructure.directions(panel.getBlockState()))
                    if (!TerminalLinks.loaded(server, member.relative(direction))) return fail("panel_unavailable");
                if (panel.automationOwner != null && !Objects.equals(panel.automationOwner, creator)) return fail("not_owner");
                for (Link link : links) if (link.kind.equals("panel") && link.pos.equals(member)) return fail("already_linked");
            }
            at = group.origin();
            id = group.controller(level).automationInstanceId;
            kind = "panel";
        } else {
            IndustrialDoorEntity door = AccessDoorService.resolveDoor(level, pos);
            if (door == null || !AccessDoorService.canConfigure(player, door)) return fail("link_denied");
            at = door.getBlockPos();
            if (!TerminalLinks.inRange(worldPosition, at)) return fail("link_denied");
            id = AccessDoorService.ensureId(door);
            kind = "door";
        }

        // Rechecks range for the resolved anchor, which can differ from the clicked block.
        if (!TerminalLinks.inRange(worldPosition, at)) return fail("link_denied");
        Link existing = find(id);
        if (existing != null) return fail("already_linked");
        // The caps use stored links only. With 8 camera links, a ninth camera is refused; with 3
        // cameras and 16 other links, any further non-camera device is refused.
        long cameras = links.stream().filter(link -> link.kind.equals("camera")).count();
        if (kind.equals("camera") ? cameras >= 8 : links.size() - cameras >= 16)
            return fail("link_limit");

        // Linking claims doors, alarms and every block of a panel group for this terminal's
        // creator.
        if (kind.equals("door") && level.getBlockEntity(at) instanceof IndustrialDoorEntity door) {
            door.automationOwner = creator;
            door.sync();
        }
        if (kind.equals("alarm") && target instanceof AlarmBlockEntity alarm) {
            alarm.automationOwner = creator;
            alarm.setChanged();
        }
        if (kind.equals("panel")) for (BlockPos member : PanelStructure.find(level, at).blocks())
            if (level.getBlockEntity(member) instanceof PanelBlockEntity panel) {
                panel.automationOwner = creator;
                panel.setChanged();
            }

        // Pausing stops a running program before the link set changes.
        pause("stopped");
        links.add(new Link(id, kind, at.immutable()));
        if (kind.equals("door")) recordLockdownDoorLinks();
        sync();
        return success("linked");
    }

    /**
     * Callback given to jobs. Panels accept only panel_text, written under the owner chosen by
     * frequency connection; other actions on panels are ignored. Other devices are on when the
     * action ends in _on or _open. A door that has not opted into camera automation gets only a
     * status change and no output.
     */
    private void action(UUID id, String action, String text) {
        Link link = find(id);
        if (link == null || !available(link)) return;
        if (link.kind.equals("panel")) {
            if (action.equals("panel_text") && level.getBlockEntity(link.pos) instanceof PanelBlockEntity panel) {
                panel.setAutomationText(FrequencyNetwork.get((ServerLevel) level).connected((ServerLevel) level, instanceId, id)
                        ? panel.automationOwner : creator, id, text);
                SignalTraffic.record((ServerLevel) level, instanceId, id);
            }
            return;
        }
        boolean on = action.endsWith("_on") || action.endsWith("_open");
        if (link.kind.equals("door") && level.getBlockEntity(link.pos) instanceof IndustrialDoorEntity door && !door.allowCameraAutomation) {
            status = "gui.industrial_facilities.camera.door_opt_in";
            return;
        }
        status = "gui.industrial_facilities.camera.running";
        outputs.put(id, on);
        NetworkView.SignalKind kind = switch (action) {
            case "door_open" -> NetworkView.SignalKind.OPEN;
            case "door_close" -> NetworkView.SignalKind.CLOSE;
            default -> NetworkView.SignalKind.GENERIC;
        };
        // Door signals are kept in both directions, so door_close is sent as CLOSE traffic. A
        // non-door action that turns a device off stops its traffic instead.
        if (on || link.kind.equals("door")) SignalTraffic.maintainUntil((ServerLevel) level, instanceId, instanceId, id, kind, Long.MAX_VALUE);
        else SignalTraffic.stop((ServerLevel) level, instanceId, instanceId, id);
        AutomationOutputs.request((ServerLevel) level, link.pos, link.kind, id, instanceId, on);
        // Turning a device off while something else still drives it on is shown as other_source.
        if (!on && otherSource(link)) status = "gui.industrial_facilities.camera.other_source";
    }

    /**
     * Doors ask the access service whether they should be open, alarms report whether they are
     * powered, and other devices ask AutomationOutputs whether the device is active.
     */
    private boolean otherSource(Link link) {
        if (!(level instanceof ServerLevel server)) return false;
        BlockEntity target = level.getBlockEntity(link.pos);
        return target instanceof IndustrialDoorEntity door ? AccessDoorService.shouldOpen(server, door)
                : target instanceof AlarmBlockEntity alarm ? alarm.powered()
                : AutomationOutputs.active(server, link.pos, link.kind, link.id);
    }

    /**
     * All or nothing. If the batch would exceed MAX_JOBS, the program pauses with job_limit and
     * returns false, and since the pause has cleared all state, callers must stop the tick at
     * once.
     */
    private boolean enqueue(List<CameraProgram.Job> added) {
        if (jobs.size() + added.size() > CameraProgram.MAX_JOBS) {
            pause("job_limit");
            return false;
        }
        jobs.addAll(added);
        if (level instanceof ServerLevel server)
            added.stream().map(CameraProgram.Job::camera).distinct().forEach(camera -> SignalTraffic.record(server, camera, instanceId));
        return true;
    }

    /**
     * Pending empty jobs are withdrawn as soon as the camera sees anything again.
     */
    private void cancelEmpty(UUID camera) {
        jobs.removeIf(job -> job.empty() && job.camera().equals(camera));
    }

    /**
     * A first sighting queues entry jobs. If they are refused, the entity is not recorded and
     * false is returned. Every sighting resets the miss count and refreshes the snapshot used for
     * exit jobs.
     */
    private boolean observe(UUID cameraId, SecurityCameraEntity camera,
                            Map<UUID, Observation> cameraVisible, Entity entity, long time) {
        UUID id = entity.getUUID();
        Observation seen = cameraVisible.get(id);
        if (seen == null) {
            if (!enqueue(compiled.entryJobs(cameraId, entity, camera.lens(), time))) return false;
            seen = new Observation();
            cameraVisible.put(id, seen);
        }
        seen.misses = 0;
        seen.lastSeen = compiled.observeExit(cameraId, entity, camera.lens());
        return true;
    }

    public void tickServer() {
        if (!(level instanceof ServerLevel server)) return;
        // Adding the packed position staggers door reconciliation across terminals while still
        // running it once every 20 ticks.
        if ((server.getGameTime() + worldPosition.asLong()) % 20 == 0) reconcileDoorLinks(true);
        if (!running) return;
        // Another terminal now resolves at this position, so this one stops.
        if (AccessTerminalEntity.resolve(level, worldPosition) != this) {
            pause("stopped");
            return;
        }
        if (isLockedDown()) {
            // Drop outputs and state once when a lockdown starts; the program stays marked as running.
            if (!suspendedForLockdown) {
                suspendedForLockdown = true;
                release();
                visible.clear();
                compiled = null;
            }
            return;
        }
        // Clearing the flag lets a later lockdown suspend again. The compiled program dropped
        // during the lockdown is rebuilt just below.
        suspendedForLockdown = false;
        if (compiled == null) {
            try {
                compiled = CameraProgram.compile(program, linkViews());
                primeStages();
            } catch (IllegalArgumentException exception) {
                pause("invalid_program");
                return;
            }
        }
        if (compiled.cameras().isEmpty()) {
            pause("empty_program");
            return;
        }
        // All cameras are validated before any work is done. A single failure pauses the whole
        // program.
        for (UUID id : compiled.cameras()) {
            Link link = find(id);
            if (link == null || !available(link)) {
                pause("camera_offline");
                return;
            }
            if (compiled.requiresStages(id) && server.getBlockEntity(link.pos) instanceof SecurityCameraEntity camera) {
                if (!camera.stagesEnabled) {
                    pause("stages_disabled");
                    return;
                }
                if (!Objects.equals(stageResetSeen.get(id), camera.stageResetToken())) {
                    pause("camera_reconfigured");
                    return;
                }
            }
        }

        long time = server.getGameTime();
        // The casts rely on the checks above having confirmed each camera's block entity. Revision
        // is recorded even while stages are disabled, so transitions made during that time are
        // skipped rather than replayed.
        for (UUID id : compiled.cameras()) {
            SecurityCameraEntity camera = (SecurityCameraEntity) server.getBlockEntity(find(id).pos);
            long revision = stageSeen.getOrDefault(id, camera.stageRevision);
            if (camera.stagesEnabled) for (SecurityCameraEntity.StageTransition transition : camera.stageTransitionsAfter(revision))
                if (!enqueue(compiled.stageJobs(id, transition.stage(), time))) return;
            stageSeen.put(id, camera.stageRevision);
        }
        boolean scan = time % SCAN_INTERVAL_TICKS == 0;
        Map<UUID, List<Entity>> detectedThisTick = new HashMap<>();
        if (scan) {
        for (UUID id : compiled.cameras()) {
            Link link = find(id);
            SecurityCameraEntity camera = (SecurityCameraEntity) server.getBlockEntity(link.pos);
            Map<UUID, Observation> cameraVisible = visible.computeIfAbsent(id, ignored -> new HashMap<>());
            // Taken before this scan, so empty jobs fire only when a camera goes from occupied to
            // empty.
            boolean occupied = !cameraVisible.isEmpty();
            Set<UUID> current = new HashSet<>();
            List<Entity> detected = camera.visibleEntities();
            detectedThisTick.put(id, detected);
            if (!detected.isEmpty()) cancelEmpty(id);
            for (Entity entity : detected) {
                current.add(entity.getUUID());
                if (!observe(id, camera, cameraVisible, entity, time)) return;
            }
            Iterator<Map.Entry<UUID, Observation>> iterator = cameraVisible.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Observation> entry = iterator.next();
                if (current.contains(entry.getKey())) continue;
                Observation seen = entry.getValue();
                // An entity must be missing from two consecutive scans before it exits. Missing at
                // tick t gives 1 miss and is kept; missing again at t+5 gives 2, so it is removed
                // and exit jobs use its last snapshot.
                if (++seen.misses < 2) continue;
                iterator.remove();
                if (!enqueue(compiled.exitJobs(id, seen.lastSeen, time))) return;
            }
            if (occupied && cameraVisible.isEmpty() && !enqueue(compiled.emptyJobs(id, time))) return;
        }
        } else {
            // Between scans, only cameras with pending empty jobs are polled. A sighting there
            // cancels those jobs and records new entries, but never produces exits.
            Set<UUID> pendingCameras = new HashSet<>();
            for (CameraProgram.Job job : jobs) if (job.empty()) pendingCameras.add(job.camera());
            for (UUID id : pendingCameras) {
                SecurityCameraEntity camera = (SecurityCameraEntity) server.getBlockEntity(find(id).pos);
                List<Entity> detected = camera.visibleEntities();
                detectedThisTick.put(id, detected);
                if (detected.isEmpty()) continue;
                cancelEmpty(id);
                Map<UUID, Observation> cameraVisible = visible.computeIfAbsent(id, ignored -> new HashMap<>());
                for (Entity entity : detected) if (!observe(id, camera, cameraVisible, entity, time)) return;
            }
        }

        // Jobs ask for a camera's current view lazily, reusing this tick's detections. Unavailable
        // cameras give null, and because computeIfAbsent stores no null, such lookups repeat on
        // every call.
        Function<UUID, List<Entity>> zone = camera -> detectedThisTick.computeIfAbsent(camera, ignored -> {
            Link link = find(camera);
            return link == null || !available(link) || !(server.getBlockEntity(link.pos) instanceof SecurityCameraEntity sensor)
                    ? null : sensor.visibleEntities();
        });
        // Jobs run in queue order and are removed once advance reports them finished. Their
        // actions can change outputs and status while this loop runs.
        Iterator<CameraProgram.Job> continuation = jobs.iterator();
        while (continuation.hasNext()) if (continuation.next().advance(time, this::action, zone)) continuation.remove();

        if (!scan) return;
        boolean other = false;
        List<SignalTraffic.Emission> emissions = new ArrayList<>();
        Iterator<Map.Entry<UUID, Boolean>> iterator = outputs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Boolean> output = iterator.next();
            Link link = find(output.getKey());
            // && binds tighter than ||, so a door is dropped only when it exists and refuses
            // camera automation. Dropped targets get an off request first when still resolvable.
            if (link == null || !available(link) || link.kind.equals("door")
                    && server.getBlockEntity(link.pos) instanceof IndustrialDoorEntity door
                    && !door.allowCameraAutomation) {
                if (link != null) AutomationOutputs.request(server, link.pos, link.kind, link.id, instanceId, false);
                iterator.remove();
                continue;
            }
            AutomationOutputs.request(server, link.pos, link.kind, link.id, instanceId, output.getValue());
            // On outputs and every door output are collected and sent together as maintained
            // traffic.
            if (output.getValue() || link.kind.equals("door"))
                emissions.add(new SignalTraffic.Emission(instanceId, link.id, !link.kind.equals("door") ? NetworkView.SignalKind.GENERIC
                        : output.getValue() ? NetworkView.SignalKind.OPEN : NetworkView.SignalKind.CLOSE));
            if (!output.getValue() && otherSource(link)) other = true;
        }
        SignalTraffic.maintainAll(server, instanceId, emissions, Long.MAX_VALUE);
        // other_source is cleared back to running once no off output is held on by another source.
        if (other) status = "gui.industrial_facilities.camera.other_source";
        else if (status.equals("gui.industrial_facilities.camera.other_source")) status = "gui.industrial_facilities.camera.running";
    }

    /**
     * Stops this terminal's outputs and signal traffic and clears per-run state. It does not touch
     * visible or running, which callers handle themselves.
     */
    private void release() {
        if (level instanceof ServerLevel server) {
            AutomationOutputs.release(server, instanceId);
            SignalTraffic.stopOrigin(server, instanceId);
        }
        outputs.clear();
        jobs.clear();
        stageSeen.clear();
        stageResetSeen.clear();
    }

    /**
     * The only place running becomes false. The reason is appended to the camera status prefix.
     */
    private void pause(String reason) {
        release();
        visible.clear();
        running = false;
        status = "gui.industrial_facilities.camera." + reason;
        sync();
    }

    /**
     * Also forgets links and the program, so the terminal returns to an empty state.
     */
    @Override
    public void invalidate() {
        pause("stopped");
        links.clear();
        program = CameraProgram.empty();
        compiled = null;
        super.invalidate();
    }

    @Override
    public void setRemoved() {
        release();
        visible.clear();
        compiled = null;
        super.setRemoved();
    }

    /**
     * Runtime state is not saved, so it starts empty. A restored running flag makes the first tick
     * recompile and prime stages. Door links are checked against the registry only.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        visible.clear();
        jobs.clear();
        stageSeen.clear();
        stageResetSeen.clear();
        compiled = null;
        reconcileDoorLinks(false);
        recordLockdownDoorLinks();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (creator != null) tag.putUUID("Creator", creator);
        tag.putUUID("InstanceId", instanceId);
        tag.putBoolean("CameraRunning", running);
        return withLockdownStatus(tag);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.put("CameraProgram", program.copy());
        tag.putBoolean("CameraRunning", running);
        ListTag list = new ListTag();
        for (Link link : links) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Id", link.id);
            value.putString("Kind", link.kind);
            value.putLong("Position", link.pos.asLong());
            list.add(value);
        }
        tag.put("CameraLinks", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        links.clear();
        int cameras = 0;
        int targets = 0;
        Set<UUID> ids = new HashSet<>();
        // Type 10 is the NBT compound id. Entries without an id, with an unknown kind or with a
        // repeated id are skipped. The post-increment keeps the same caps as link, so a ninth
        // camera entry sees a count of 8 and is dropped.
        for (Tag raw : tag.getList("CameraLinks", 10)) {
            CompoundTag value = (CompoundTag) raw;
            String kind = value.getString("Kind");
            if (!value.hasUUID("Id") || !Set.of("camera", "door", "alarm", "emitter", "panel").contains(kind) || !ids.add(value.getUUID("Id")))
                continue;
            if (kind.equals("camera") ? cameras++ >= 8 : targets++ >= 16) continue;
            links.add(new Link(value.getUUID("Id"), kind, BlockPos.of(value.getLong("Position"))));
        }
        program = tag.contains("CameraProgram", 10) ? tag.getCompound("CameraProgram").copy() : CameraProgram.empty();
        compiled = null;
        running = tag.getBoolean("CameraRunning");
        // The status is rebuilt from the running flag alone, and every runtime map is cleared for
        // onLoad and the first tick to rebuild.
        status = "gui.industrial_facilities.camera." + (running ? "running" : "stopped");
        outputs.clear();
        visible.clear();
        jobs.clear();
        stageSeen.clear();
        stageResetSeen.clear();
    }
}
