// Stand-in for Minecraft's ContainerListener, written for this project from the way the mod calls it.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
