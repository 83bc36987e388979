// Stand-in for FML's FMLCommonSetupEvent, written for this project from the way the mod calls it.
package net.neoforged.fml.event.lifecycle;

/** Common setup, after the registries and configs are loaded. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
