// Stand-in for Minecraft's PackSelectionConfig, written for this project from the way the mod calls it.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** Whether a pack is always on, and where it goes in the pack list. */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
