// Stand-in for FML's IModBusEvent, written for this project from the way the mod calls it.
package net.neoforged.fml.event;

/** Marker of the events that are posted on the mod bus. */
public interface IModBusEvent {
}
