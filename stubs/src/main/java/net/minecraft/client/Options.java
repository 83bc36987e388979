package net.minecraft.client;

// Stand-in for Minecraft's Options, written for this project from the way the mod calls it.

import java.util.Arrays;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    /**
     * Holds only the inventory key in this stub; Minecraft's array lists every vanilla key
     * mapping.
     */
    public KeyMapping[] keyMappings = {keyInventory};
    public boolean hideGui;

    /** Adds a mod key mapping (RegisterKeyMappingsEvent). */
    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }
}
