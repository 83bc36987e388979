/*
 * Maps animTick to a model property value: 0 (idle) gives 1, 1 to 3 give 0, 4 to 7 give 1, and 8
 * or more give 2. The every-tick procedure wraps at 12, so in-use values 8 to 11 give 2.
 */
package fr.calvotia.industrialfacilities.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ExtinguisherPropertyValueProviderProcedure {
	public static double execute(ItemStack itemstack) {
		if (((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("animTick")) != 0) {
			if (((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("animTick")) < 4) {
				return 0.0;
			} else if (((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).copyTag().getDouble("animTick")) < 8) {
				return 1.0;
			}
			return 2.0;
		}
		return 1.0;
	}
}
