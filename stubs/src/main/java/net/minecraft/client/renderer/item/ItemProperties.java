package net.minecraft.client.renderer.item;

// Stand-in for Minecraft's ItemProperties, written for this project from the way the mod calls it.

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The model properties registered per item. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }

    /** The property of the stack's item under that name, or null. */
    public static ClampedItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        // Looks only at per-item properties; Minecraft also answers generic names, such as
        // cooldown, for any item.
        return PROPERTIES.getOrDefault(stack.getItem(), Map.of()).get(name);
    }
}
