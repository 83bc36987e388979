// Stand-in for Minecraft's MobCategory, written for this project from the way the mod calls it.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
