/*
 * Reads the detection range slider value from the open controller menu's state. It stores the
 * value on the controller as IFDetectionRange, clamped to 1–10 and rounded, and syncs only on a
 * real change.
 */
package fr.calvotia.industrialfacilities.procedures;

import fr.calvotia.industrialfacilities.airlock.AirlockGuiSupport;
import fr.calvotia.industrialfacilities.block.entity.AirlockControllerBlockEntity;
import fr.calvotia.industrialfacilities.world.inventory.AirlockControllerGUIMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AirlockSetDetectionRangeProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		AirlockControllerGUIMenu menu = AirlockGuiSupport.menu(world, x, y, z, entity);
		if (menu == null) return;
		// A missing, non-numeric, NaN or infinite slider value leaves the stored range untouched.
		if (!(menu.getMenuState().get("2:slider_detect_range") instanceof Number number) || !Double.isFinite(number.doubleValue())) return;
		// The value is clamped before rounding: 0.3 becomes 1, 6.5 rounds to 7, and 12.0 becomes
		// 10.
		int range = (int) Math.round(Math.max(1, Math.min(10, number.doubleValue())));
		if (world.getBlockEntity(BlockPos.containing(x, y, z)) instanceof AirlockControllerBlockEntity controller) {
			CompoundTag tag = controller.getPersistentData();
			// Writes and syncs only when the key is absent or the value differs, so an unchanged
			// slider sends no updates.
			if (!tag.contains("IFDetectionRange") || tag.getInt("IFDetectionRange") != range) {
				tag.putInt("IFDetectionRange", range);
				AirlockGuiSupport.sync(controller);
			}
		}
	}
}
