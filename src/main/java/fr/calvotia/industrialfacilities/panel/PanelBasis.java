/*
 * Derives a panel block's local frame from its block state: outward normal, rightward and upward
 * axes, and a depth offset. Floor and ceiling surface panels get a vertical normal, and every
 * other panel uses its FACING direction.
 */
package fr.calvotia.industrialfacilities.panel;

import fr.calvotia.industrialfacilities.block.LuminousPanelBlock;
import fr.calvotia.industrialfacilities.block.LuminousPanelSurfaceBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public record PanelBasis(Direction normal, Direction right, Direction up, double offset) {
	public static PanelBasis of(BlockState s) {
		LuminousPanelBlock b = (LuminousPanelBlock) s.getBlock();
		Direction f = s.getValue(LuminousPanelBlock.FACING);
		if (b instanceof LuminousPanelSurfaceBlock) {
			Direction n = s.getValue(LuminousPanelSurfaceBlock.CEILING) ? Direction.DOWN : Direction.UP;
			if (n == Direction.DOWN)
				f = f.getOpposite();
			// Right is the cross product of facing and normal. A floor panel facing NORTH gives rx
			// 1, rz 0, so EAST. A ceiling panel whose facing is first flipped from NORTH to SOUTH
			// also gets EAST.
			int rx = -f.getStepZ() * n.getStepY(), rz = f.getStepX() * n.getStepY();
			return new PanelBasis(n, Direction.fromDelta(rx, 0, rz), f, 0);
		}
		return new PanelBasis(f, f.getCounterClockWise(), Direction.UP, b.halfDepth() ? 0 : 0.5);
	}

	public Direction[] neighbors() {
		return new Direction[]{up, up.getOpposite(), right, right.getOpposite()};
	}
}
