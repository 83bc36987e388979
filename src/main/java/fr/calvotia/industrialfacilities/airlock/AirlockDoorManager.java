/*
 * Closes an airlock by filling the inside of a detected frame with seal blocks, and opens it by
 * removing them again. All door state is kept in the controller block entity's persistent data: a
 * closed flag, the positions of the placed seals, and the positions of the frame border.
 * `toggleDoor` checks the flag and then runs either the close path or the open path, and each path
 * returns a message for the player. `cleanupBrokenFrame` opens a closed door when a loaded frame
 * block is gone, and `removeController` closes matching GUIs, removes the seals and wipes the
 * data. Each change of state ends by refreshing the controller's appearance and syncing its GUI.
 */
package fr.calvotia.industrialfacilities.airlock;

import fr.calvotia.industrialfacilities.IndustrialFacilitiesMod;
import fr.calvotia.industrialfacilities.block.AirlockControllerBlock;
import fr.calvotia.industrialfacilities.block.AirlockFrameBlock;
import fr.calvotia.industrialfacilities.block.AirlockSealBlock;
import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class AirlockDoorManager {
    /**
     * The panel and frame lists hold positions packed with BlockPos.asLong. They only mean
     * something while the closed flag is true, and markOpen removes both lists.
     */
    private static final String KEY_CLOSED = "IFAirlockClosed";
    private static final String KEY_PANELS = "IFAirlockPanels";
    private static final String KEY_FRAME = "IFAirlockFrame";

    private AirlockDoorManager() {}

    /**
     * Returns true only when it opened the door. It returns false when there is no controller
     * entity, the door is not closed, or no frame part is missing. Parts in unloaded chunks are
     * skipped, so a part that is only unloaded does not count as broken. The controller's own
     * position is skipped because it sits in the border but is not a frame block.
     */
    public static boolean cleanupBrokenFrame(ServerLevel level, BlockPos origin) {
        if (!(level.getBlockEntity(origin) instanceof AirlockControllerBlockEntity controller)) return false;
        CompoundTag data = controller.getPersistentData();
        if (!data.getBoolean(KEY_CLOSED)) return false;

        long[] frame = data.getLongArray(KEY_FRAME);
        // When no frame list is stored, it is rebuilt from the panel list. If that fails the array
        // is empty, the loop finds nothing, and the method returns false.
        if (frame.length == 0) frame = recoverLegacyFrame(level, controller);
        boolean shouldOpen = false;
        for (long encoded : frame) {
            BlockPos part = BlockPos.of(encoded);
            if (!part.equals(origin) && nearController(origin, part)
                    && level.hasChunkAt(part)
                    && !(level.getBlockState(part).getBlock() instanceof AirlockFrameBlock)) {
                shouldOpen = true;
                break;
            }
        }
        if (!shouldOpen) return false;

        // A loaded frame part is gone: drop the seals and mark the door open.
        removeRecordedPanels(level, controller);
        markOpen(level, controller, data);
        return true;
    }

    /**
     * Only the first recorded panel that is close, loaded and still a seal is used. Its FACING
     * axis serves as the plane normal for AirlockFrameGeometry.border. The result is saved only if
     * the border contains the controller, and an empty array is returned otherwise.
     */
    private static long[] recoverLegacyFrame(ServerLevel level, AirlockControllerBlockEntity controller) {
        BlockPos origin = controller.getBlockPos();
        CompoundTag data = controller.getPersistentData();
        long[] panels = data.getLongArray(KEY_PANELS);
        for (long encoded : panels) {
            BlockPos panel = BlockPos.of(encoded);
            if (!nearController(origin, panel) || !level.hasChunkAt(panel) || !isSeal(level, panel)) continue;
            Direction.Axis normal = level.getBlockState(panel)
                    .getValue(AirlockSealBlock.FACING).getAxis();
            List<BlockPos> border = AirlockFrameGeometry.border(panels, normal);
            if (border.contains(origin)) {
                long[] frame = border.stream().mapToLong(BlockPos::asLong).toArray();
                data.putLongArray(KEY_FRAME, frame);
                controller.setChanged();
                return frame;
            }
            // The first usable panel decides the result: when its border misses the controller, no
            // other panel is tried.
            break;
        }
        return new long[0];
    }

    private static boolean nearController(BlockPos origin, BlockPos pos) {
        // A frame is at most 25 blocks on a side and the controller lies on its border, so every
        // frame or seal cell is within 24 blocks of the controller on each axis. The long casts
        // keep the subtraction from overflowing int at extreme coordinates.
        int limit = 24;
        return Math.abs((long) pos.getX() - origin.getX()) <= limit
                && Math.abs((long) pos.getY() - origin.getY()) <= limit
                && Math.abs((long) pos.getZ() - origin.getZ()) <= limit;
    }

    /**
     * Each distinct recorded position is visited once. The controller position, far positions and
     * positions outside the build height are skipped. Only blocks that are still seals become air,
     * so anything placed in their place stays. The panel list is left as it is; markOpen or
     * removeController clears it.
     */
    private static void removeRecordedPanels(ServerLevel level, AirlockControllerBlockEntity controller) {
        Set<Long> visited = new HashSet<>();
        BlockPos origin = controller.getBlockPos();
        for (long encoded : controller.getPersistentData().getLongArray(KEY_PANELS)) {
            BlockPos panel = BlockPos.of(encoded);
            if (visited.add(encoded) && !panel.equals(origin) && nearController(origin, panel)
                    && !level.isOutsideBuildHeight(panel)) {
                // Loads the chunk so that seals in unloaded chunks are removed too, not just
                // skipped.
                level.getChunkAt(panel);
                if (isSeal(level, panel)) level.setBlock(panel, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Open controller menus on this level are closed first, so no player keeps a menu on a
     * controller whose data is being erased. Then the seals are removed and every persistent-data
     * key is deleted, including keys this class does not write.
     */
    public static void removeController(ServerLevel level, AirlockControllerBlockEntity controller) {
        BlockPos origin = controller.getBlockPos();
        for (ServerPlayer player : level.players()) {
            if (player.containerMenu instanceof AirlockControllerGUIMenu menu
                    && menu.world == level && menu.matches(origin)) player.closeContainer();
        }
        removeRecordedPanels(level, controller);
        CompoundTag data = controller.getPersistentData();
        // Iterating over a copy lets keys be removed without changing the set that is being looped
        // over.
        for (String key : new ArrayList<>(data.getAllKeys())) data.remove(key);
        controller.clearContent();
        controller.setChanged();
    }

    public static String toggleDoor(ServerLevel level, BlockPos controllerPos) {
        if (!(level.getBlockState(controllerPos).getBlock() instanceof AirlockControllerBlock)) {
            return "Airlock : controleur introuvable.";
        }
        // The block check runs before the entity lookup, so a controller block without its entity
        // gets its own message.
        if (!(level.getBlockEntity(controllerPos) instanceof AirlockControllerBlockEntity controller)) {
            return "Airlock : Block Entity introuvable.";
        }
        CompoundTag data = controller.getPersistentData();
        return data.getBoolean(KEY_CLOSED)
                ? openDoor(level, controller, data)
                : closeDoor(level, controller, data);
    }

    /**
     * Nothing is placed unless every interior cell is loaded and air. The interior covers columns
     * 1 to width-2 and rows 1 to height-2, so a 5 by 4 frame gives 3 × 2 = 6 panels. The panel
     * list, frame list and closed flag are written only after every seal is in place.
     */
    private static String closeDoor(ServerLevel level, AirlockControllerBlockEntity controller, CompoundTag data) {
        BlockPos controllerPos = controller.getBlockPos();
        AirlockStructureManager.AirlockStructure structure = AirlockStructureManager.detect(level, controllerPos);
        if (structure == null) return "Airlock : structure invalide ou interieur occupe.";
        // Each facing is the normal of its plane: XY maps to NORTH (Z axis), YZ to EAST (X axis),
        // XZ to UP (Y axis). The fallback rebuild in recoverLegacyFrame reads this axis back as
        // the normal.
        Direction facing = switch (structure.plane()) {
            case "XY" -> Direction.NORTH;
            case "YZ" -> Direction.EAST;
            case "XZ" -> Direction.UP;
            default -> null;
        };
        // The shown detect produces only the three plane names above; any other string gets this
        // message.
        if (facing == null) return "Airlock : orientation inconnue.";
        List<BlockPos> positions = new ArrayList<>();
        for (int column = 1; column < structure.width() - 1; column++) {
            for (int row = 1; row < structure.height() - 1; row++) {
                BlockPos pos = structure.getPosition(column, row);
                if (!level.hasChunkAt(pos)) return "Airlock : une partie du cadre est dechargee.";
                if (!level.getBlockState(pos).isAir()) return "Airlock : passage obstrue.";
                positions.add(pos.immutable());
            }
        }
        BlockState seal = IndustrialFacilitiesModBlocks.AIRLOCK_SEAL.get().defaultBlockState()
                .setValue(AirlockSealBlock.FACING, facing);
        if (!placePanels(level, positions, seal)) return "Airlock : fermeture impossible.";
        data.putLongArray(KEY_PANELS, positions.stream().mapToLong(BlockPos::asLong).toArray());
        data.putLongArray(KEY_FRAME, framePositions(structure));
        data.putBoolean(KEY_CLOSED, true);
        AirlockStatusManager.updateAppearance(level, controllerPos);
        AirlockGuiSupport.sync(controller);
        playDoorSound(level, controllerPos, "airlock_close");
        return "Airlock ferme ! " + positions.size() + " panneaux generes. Plan : " + structure.plane();
    }

    /**
     * Places seals in list order. At the first setBlock that fails, every seal already placed is
     * turned back into air and false is returned, so a failed close leaves no partial door. The
     * position that failed is not in `placed`.
     */
    private static boolean placePanels(ServerLevel level, List<BlockPos> positions, BlockState seal) {
        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos pos : positions) {
            if (!level.setBlock(pos, seal, Block.UPDATE_ALL)) {
                for (BlockPos rollbackPos : placed) {
                    if (isSeal(level, rollbackPos)) {
                        level.setBlock(rollbackPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                return false;
            }
            placed.add(pos);
        }
        return true;
    }

    /**
     * Collects every border cell, including the controller's position, column by column. A 5 by 4
     * frame gives 20 - 6 = 14 positions.
     */
    private static long[] framePositions(AirlockStructureManager.AirlockStructure structure) {
        List<BlockPos> border = new ArrayList<>();
        for (int column = 0; column < structure.width(); column++) {
            for (int row = 0; row < structure.height(); row++) {
                if (structure.isBorder(column, row)) border.add(structure.getPosition(column, row));
            }
        }
        return border.stream().mapToLong(BlockPos::asLong).toArray();
    }

    /**
     * Two passes. The first aborts with nothing changed if any recorded panel is unloaded or holds
     * a block that is neither air nor a seal. The second removes the seals. If a removal fails
     * partway, the door stays marked closed. Panels already removed are now air, and air passes
     * the first pass, so a retry can finish the job.
     */
    private static String openDoor(ServerLevel level, AirlockControllerBlockEntity controller, CompoundTag data) {
        long[] panels = data.getLongArray(KEY_PANELS);
        // With no recorded panels the door stays marked closed, and this path cannot open it.
        if (panels.length == 0) return "Airlock : aucune position de panneau sauvegardee.";
        for (long encoded : panels) {
            BlockPos pos = BlockPos.of(encoded);
            if (!level.hasChunkAt(pos)) return "Airlock : des panneaux sont dans un chunk decharge.";
            if (!level.getBlockState(pos).isAir() && !isSeal(level, pos)) {
                return "Airlock : un panneau a ete remplace.";
            }
        }
        int removed = 0;
        for (long encoded : panels) {
            BlockPos pos = BlockPos.of(encoded);
            if (isSeal(level, pos)) {
                if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                    return "Airlock : ouverture partielle, reessayez.";
                }
                removed++;
            }
        }
        markOpen(level, controller, data);
        playDoorSound(level, controller.getBlockPos(), "airlock_open");
        return "Airlock ouvert ! " + removed + " panneaux retires.";
    }

    /**
     * Clears only the stored state and leaves the blocks alone, so callers remove the seals before
     * calling it. With both lists gone, a later cleanup or open has nothing left to act on.
     */
    private static void markOpen(ServerLevel level, AirlockControllerBlockEntity controller, CompoundTag data) {
        data.putBoolean(KEY_CLOSED, false);
        data.remove(KEY_PANELS);
        data.remove(KEY_FRAME);
        AirlockStatusManager.updateAppearance(level, controller.getBlockPos());
        AirlockGuiSupport.sync(controller);
    }

    /**
     * Looks up the sound by id. When the registry has no entry it logs a warning and plays
     * nothing. The null player means every nearby player hears the sound.
     */
    private static void playDoorSound(ServerLevel level, BlockPos pos, String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("industrial_facilities", name);
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(id);
        if (sound != null) {
            level.playSound(null, pos, sound, SoundSource.BLOCKS, 1.0F, 1.0F);
        } else {
            IndustrialFacilitiesMod.LOGGER.warn(
                    "Missing Airlock sound event {}. Regenerate the MCreator workspace sound registrations.", id);
        }
    }

    /**
     * Compares with the registered seal block itself, not a subclass test as used for frames and
     * controllers.
     */
    private static boolean isSeal(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(IndustrialFacilitiesModBlocks.AIRLOCK_SEAL.get());
    }
}
