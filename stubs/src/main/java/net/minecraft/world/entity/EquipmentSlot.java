// Stand-in for Minecraft's EquipmentSlot, written for this project from the way the mod calls it.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
