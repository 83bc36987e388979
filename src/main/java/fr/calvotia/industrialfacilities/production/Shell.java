/*
 * Checks and links the multiblock shell around a controller, and tests whether a position belongs
 * to a shell. inspect walks the 3-wide, 3-deep, height-tall box starting at the controller's row
 * and running back. It requires hatches beside the controller, air in the core between floor and
 * roof, and FE inputs only on allowed rear cells, with casing everywhere else. Only when every
 * rule passes does it connect the ports. owns decides by geometry alone.
 */
package fr.calvotia.industrialfacilities.production;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

final class Shell {
    static boolean inspect(MachineEntity machine) {
        Level level = machine.getLevel();
        Direction front = machine.getBlockState().getValue(MachineBlock.FACING);
        BlockPos origin = machine.getBlockPos();
        ArrayList<MachineEntity> ports = new ArrayList<>();
        int inputs = 0, outputs = 0, power = 0;
        int height = machine.station.height;

        // x runs across the front (positive toward the facing's clockwise side), z runs backward
        // and y runs up, all relative to the controller at (0, 0, 0).
        for (int y = 0; y < height; y++)
            for (int z = 0; z < 3; z++)
                for (int x = -1; x <= 1; x++) {
                    if (x == 0 && y == 0 && z == 0) continue;
                    var pos =
                            origin.relative(front.getClockWise(), x)
                                    .relative(front.getOpposite(), z)
                                    .above(y);
                    // Any unloaded cell fails the whole check.
                    if (!level.hasChunkAt(pos)) return false;
                    var s = level.getBlockState(pos);
                    // the core column between floor and roof must stay empty
                    if (x == 0 && z == 1 && y > 0 && y < height - 1) {
                        if (!s.isAir()) return false;
                    } else if (y == 0 && z == 0) {
                        if (!s.is(ProductionContent.blocks.get("machine_hatch"))) return false;
                        outputs += s.getValue(MachineBlock.OUTPUT) ? 1 : 0;
                        inputs += s.getValue(MachineBlock.OUTPUT) ? 0 : 1;
                        if (!(level.getBlockEntity(pos) instanceof MachineEntity port))
                            return false;
                        ports.add(port);
                    } else if (z == 2
                            && (x == 0 || machine.station == Station.ARC)
                            && s.is(ProductionContent.blocks.get("machine_energy_input"))) {
                        if (!(level.getBlockEntity(pos) instanceof MachineEntity port))
                            return false;
                        ports.add(port);
                        power++;
                    } else if (!s.is(ProductionContent.blocks.get("steel_machine_casing")))
                        return false;
                }
        if (inputs != 1 || outputs != 1 || power == 0) return false;
        // Every port is checked before any is connected, so a failed check links none of them.
        for (var port : ports) if (!port.availableTo(origin)) return false;
        for (var port : ports) port.connect(origin);
        return true;
    }

    /**
     * With power set, tests whether pos lies in the rear wall two blocks back. For the mixer that
     * is a single column, and for the furnace the whole wall, with the width applied only across
     * the facing. A mixer facing north accepts only dx = dz = 0 from rear. Without power, pos must
     * be one of the two cells beside the controller.
     */
    static boolean owns(MachineEntity controller, BlockPos pos, boolean power) {
        Direction front = controller.getBlockState().getValue(MachineBlock.FACING);
        BlockPos base = controller.getBlockPos();
        if (power) {
            var rear = base.relative(front.getOpposite(), 2);
            int width = controller.station == Station.ARC ? 1 : 0;
            int dx = Math.abs(pos.getX() - rear.getX());
            int dz = Math.abs(pos.getZ() - rear.getZ());
            return (dx <= width * Math.abs(front.getStepZ())
                            && dz <= width * Math.abs(front.getStepX())
                            && pos.getY() >= rear.getY()
                            && pos.getY() < rear.getY() + controller.station.height);
        }
        return base.relative(front.getClockWise()).equals(pos)
                || base.relative(front.getCounterClockWise()).equals(pos);
    }

    private Shell() {}
}
