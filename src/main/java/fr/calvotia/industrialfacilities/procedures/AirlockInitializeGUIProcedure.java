/*
 * Fills in missing airlock settings in the controller's persistent data, on the server only.
 * Absent flags get their defaults, and the detection range is clamped to 1–10 and stored as an int
 * tag. AirlockGuiSupport.sync runs once at the end, and only if at least one value was written.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.airlock.AirlockGuiSupport;
import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;

public class AirlockInitializeGUIProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof ServerLevel level)) {
			return;
		}
		BlockPos pos = BlockPos.containing(x, y, z);
		// Unloaded positions, and positions holding anything other than an airlock controller, are
		// skipped with no writes.
		if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof AirlockControllerBlockEntity controller)) {
			return;
		}
		CompoundTag tag = controller.getPersistentData();
		// Tracks whether any write happened, so the sync is sent at most once per call and never
		// when nothing changed.
		boolean changed = false;
		// Booleans are stored as byte tags; player detection defaults on, the other three flags
		// off.
		if (!tag.contains("IFPlayerDetection", Tag.TAG_BYTE)) {
			tag.putBoolean("IFPlayerDetection", true);
			changed = true;
		}
		for (String key : new String[] { "IFRedstoneEnabled", "IFWhitelistEnabled", "IFInvertSelection" }) {
			if (!tag.contains(key, Tag.TAG_BYTE)) {
				tag.putBoolean(key, false);
				changed = true;
			}
		}
		// Any numeric tag type is accepted here; a missing range defaults to 5.
		int detectionRange = tag.contains("IFDetectionRange", Tag.TAG_ANY_NUMERIC) ? tag.getInt("IFDetectionRange") : 5;
		// Clamps the range to 1–10, so 0 becomes 1, 15 becomes 10, and 5 stays 5.
		detectionRange = Math.max(1, Math.min(10, detectionRange));
		// Also rewrites a range that is in range but stored as a non-int numeric tag, so
		// afterwards the tag is always an int.
		if (!tag.contains("IFDetectionRange", Tag.TAG_INT) || tag.getInt("IFDetectionRange") != detectionRange) {
			tag.putInt("IFDetectionRange", detectionRange);
			changed = true;
		}
		if (changed) {
			AirlockGuiSupport.sync(controller);
		}
	}
}
