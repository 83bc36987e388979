// Stand-in for Minecraft's DataComponentType, written for this project from the way the mod calls it.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of item stack component (a key of an ItemStack's component map). */
public final class DataComponentType<T> {
    /**
     * Holds no codec, unlike Minecraft's component types, which carry one for saving values.
     */
    @Override
    public String toString() {
        var key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return key == null ? "DataComponentType[unregistered]" : key.toString();
    }
}
