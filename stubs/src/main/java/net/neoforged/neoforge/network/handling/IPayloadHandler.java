// Stand-in for NeoForge's IPayloadHandler, written for this project from the way the mod calls it.
package net.neoforged.neoforge.network.handling;

/** Handles a decoded payload on the side that received it. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
