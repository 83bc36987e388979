/*
 * Turns a clicked block into a device record of id, type, position and owner. resolve checks that
 * the position is loaded and dispatches on the block entity found there. Terminals, doors,
 * consoles and panels go through their own resolvers, so the record points at the block that owns
 * the device rather than the one clicked. Null comes back for unloaded or unknown blocks, bank
 * terminals, plain encoder terminals and doors with no instance id. Because the record compares
 * all four fields, online can re-resolve and detect a replaced or re-owned device; slots derives
 * chip capacity from the type.
 */
package fr.calvotia.industrialfacilities.frequency;

import fr.calvotia.industrialfacilities.access.AccessDoorService;
import fr.calvotia.industrialfacilities.access.AccessTerminalEntity;
import fr.calvotia.industrialfacilities.access.ControlTerminalEntity;
import fr.calvotia.industrialfacilities.access.KeypassTerminalEntity;
import fr.calvotia.industrialfacilities.access.TerminalLinks;
import fr.calvotia.industrialfacilities.alarm.AlarmBlockEntity;
import fr.calvotia.industrialfacilities.door.IndustrialDoorEntity;
import fr.calvotia.industrialfacilities.panel.PanelBlockEntity;
import fr.calvotia.industrialfacilities.panel.PanelStructure;
import fr.calvotia.industrialfacilities.security.CameraTerminalEntity;
import fr.calvotia.industrialfacilities.security.SecurityCameraEntity;
import fr.calvotia.industrialfacilities.security.SignalEmitterEntity;
import fr.calvotia.industrialfacilities.supervision.SupervisionConsoleEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Un appareil qui porte des chips de fréquence : identité, type, position
 * et propriétaire.
 */
public record FrequencyEndpoint(
    UUID id,
    Type type,
    BlockPos pos,
    UUID owner
) {
    /**
     * Chip capacities; every other device carries a single chip.
     */
    public static final int TERMINAL_SLOTS = 4;
    public static final int CONSOLE_SLOTS = 8;

    /**
     * Device kinds; reader() and terminal() group them for capacity and behaviour.
     */
    public enum Type {
        DOOR,
        READER,
        KEYPASS,
        KEYPASS_MANAGER,
        BUTTON,
        LOCKDOWN,
        CAMERA_TERMINAL,
        CAMERA,
        ALARM,
        EMITTER,
        PANEL,
        CONSOLE,
        DISPLAY;

        /**
         * Only READER and KEYPASS count as readers; KEYPASS_MANAGER does not.
         */
        public boolean reader() {
            return this == READER || this == KEYPASS;
        }

        /**
         * Readers plus manager, button, lockdown and camera terminals; these are the types that
         * get TERMINAL_SLOTS.
         */
        public boolean terminal() {
            return reader() || this == KEYPASS_MANAGER || this == BUTTON
                || this == LOCKDOWN || this == CAMERA_TERMINAL;
        }

        /**
         * Kind key for doors, cameras, alarms, emitters and panels; every other type gives an
         * empty string.
         */
        public String cameraKind() {
            return switch (this) {
                case DOOR -> "door";
                case CAMERA -> "camera";
                case ALARM -> "alarm";
                case EMITTER -> "emitter";
                case PANEL -> "panel";
                default -> "";
            };
        }
    }

    /** Nombre d'emplacements de chip : 8 pour une console, 4 pour un terminal, 1 sinon. */
    public int slots() {
        // For example LOCKDOWN gives 4 and DOOR gives 1; DISPLAY also gives 1 because only CONSOLE
        // gets 8.
        return type == Type.CONSOLE ? CONSOLE_SLOTS
            : type.terminal() ? TERMINAL_SLOTS : 1;
    }

    /** Résout l'appareil qui "possède" le bloc cliqué ; terminaux banque et encodeurs exclus. */
    public static FrequencyEndpoint resolve(ServerLevel level, BlockPos pos) {
        // Checked first so that reading the block entity cannot touch an unloaded position.
        if (!TerminalLinks.loaded(level, pos)) return null;
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof AccessTerminalEntity) {
            // The terminal resolver may return another block of the same terminal, so the record
            // uses its position, not the clicked one.
            AccessTerminalEntity terminal = AccessTerminalEntity.resolve(level, pos);
            if (terminal == null || terminal.bank) return null;
            // Subclasses are matched before the default, which covers base access terminals:
            // encoders are excluded and the rest become READER.
            Type type = switch (terminal) {
                case CameraTerminalEntity camera -> Type.CAMERA_TERMINAL;
                case ControlTerminalEntity control
                    -> control.lockdown() ? Type.LOCKDOWN : Type.BUTTON;
                case KeypassTerminalEntity keypass
                    -> keypass.manager() ? Type.KEYPASS_MANAGER : Type.KEYPASS;
                default -> terminal.encoder ? null : Type.READER;
            };
            return type == null ? null : new FrequencyEndpoint(
                terminal.instanceId, type, terminal.getBlockPos(), terminal.creator
            );
        }
        if (entity instanceof IndustrialDoorEntity) {
            IndustrialDoorEntity door = AccessDoorService.resolveDoor(level, pos);
            // A door with no instance id cannot be addressed, so it yields null.
            return door == null || door.doorInstanceId == null ? null
                : new FrequencyEndpoint(
                    door.doorInstanceId, Type.DOOR, door.getBlockPos(), door.placedBy
                );
        }
        if (entity instanceof SupervisionConsoleEntity) {
            SupervisionConsoleEntity console = SupervisionConsoleEntity.resolve(level, pos);
            return console == null ? null : new FrequencyEndpoint(
                console.frequencyId(),
                console.isDisplay() ? Type.DISPLAY : Type.CONSOLE,
                console.getBlockPos(), console.frequencyOwner()
            );
        }
        // Cameras, emitters and alarms are single blocks, so the clicked position is kept as is.
        if (entity instanceof SecurityCameraEntity camera) {
            return new FrequencyEndpoint(
                camera.instanceId, Type.CAMERA, pos, camera.creator
            );
        }
        if (entity instanceof SignalEmitterEntity emitter) {
            return new FrequencyEndpoint(
                emitter.instanceId, Type.EMITTER, pos, emitter.creator
            );
        }
        if (entity instanceof AlarmBlockEntity alarm) {
            return new FrequencyEndpoint(
                alarm.automationInstanceId, Type.ALARM, pos,
                alarm.automationOwner
            );
        }
        if (entity instanceof PanelBlockEntity) {
            // A panel resolves to its structure's controller; an invalid structure or a missing
            // controller gives null.
            PanelStructure group = PanelStructure.find(level, pos);
            PanelBlockEntity panel = group.valid() ? group.controller(level) : null;
            return panel == null ? null : new FrequencyEndpoint(
                panel.automationInstanceId, Type.PANEL, panel.getBlockPos(),
                panel.automationOwner
            );
        }
        return null;
    }

    /** Vrai si l'appareil résolu à cette position est toujours le même. */
    public boolean online(ServerLevel level) {
        // False when resolve now gives null or a record differing in id, type, position or owner,
        // for example after the device was broken and replaced.
        return equals(resolve(level, pos));
    }
}
