// Stand-in for FML's FMLClientSetupEvent, written for this project from the way the mod calls it.
package net.neoforged.fml.event.lifecycle;

/** Client setup, after common setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
