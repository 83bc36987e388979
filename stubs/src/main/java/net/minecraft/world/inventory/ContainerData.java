// Stand-in for Minecraft's ContainerData, written for this project from the way the mod calls it.
package net.minecraft.world.inventory;

/** A few ints a menu syncs to the client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
