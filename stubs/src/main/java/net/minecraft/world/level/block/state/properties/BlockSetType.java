// Stand-in for Minecraft's BlockSetType, written for this project from the way the mod calls it.
package net.minecraft.world.level.block.state.properties;

/** A family of doors/trapdoors; iron ones only open by redstone. */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
}
