/*
 * Takes packed positions of the closing panels and the axis normal to their plane, and returns the
 * ring of positions one block outside them in that same plane. It returns an empty list unless the
 * panels form one flat, fully filled rectangle no larger than 23 by 23.
 */
package fr.calvotia.industrialfacilities.airlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Derives the frame border surrounding the recorded closing panels. */
public final class AirlockFrameGeometry {
	private AirlockFrameGeometry() {}

	public static List<BlockPos> border(long[] panels, Direction.Axis normalAxis) {
		if (panels.length == 0)
			return List.of();
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		// Duplicates are collected once so the fill check below compares against distinct
		// positions.
		var unique = new HashSet<Long>();
		for (long encoded : panels) {
			BlockPos pos = BlockPos.of(encoded);
			unique.add(encoded);
			minX = Math.min(minX, pos.getX());
			maxX = Math.max(maxX, pos.getX());
			minY = Math.min(minY, pos.getY());
			maxY = Math.max(maxY, pos.getY());
			minZ = Math.min(minZ, pos.getZ());
			maxZ = Math.max(maxZ, pos.getZ());
		}
		// Maps the plane to 2D coordinates a and b: normal X uses a=Z, b=Y; normal Y uses a=X,
		// b=Z; normal Z uses a=X, b=Y.
		int aMin = normalAxis == Direction.Axis.X ? minZ : minX;
		int aMax = normalAxis == Direction.Axis.X ? maxZ : maxX;
		int bMin = normalAxis == Direction.Axis.Y ? minZ : minY;
		int bMax = normalAxis == Direction.Axis.Y ? maxZ : maxY;
		int fixed = normalAxis == Direction.Axis.X ? minX : normalAxis == Direction.Axis.Y ? minY : minZ;
		int fixedMax = normalAxis == Direction.Axis.X ? maxX : normalAxis == Direction.Axis.Y ? maxY : maxZ;
		// Computed as long so extreme coordinates cannot overflow the size arithmetic.
		long width = (long) aMax - aMin + 1L;
		long height = (long) bMax - bMin + 1L;
		// Example: a 3x2 rectangle needs 6 distinct panels; with one missing, 6 != 5 and no border
		// is returned.
		if (fixed != fixedMax || width > 23L || height > 23L || width * height != unique.size())
			return List.of();
		List<BlockPos> border = new ArrayList<>();
		// Keeps only cells on the outer ring, giving (w+2)(h+2) - w*h positions, so 3x2 yields 20
		// - 6 = 14.
		for (int a = aMin - 1; a <= aMax + 1; a++)
			for (int b = bMin - 1; b <= bMax + 1; b++)
				if (a == aMin - 1 || a == aMax + 1 || b == bMin - 1 || b == bMax + 1)
					border.add(normalAxis == Direction.Axis.X ? new BlockPos(fixed, b, a)
							: normalAxis == Direction.Axis.Y ? new BlockPos(a, fixed, b) : new BlockPos(a, b, fixed));
		return border;
	}
}
