package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's ClientTickEvent, written for this project from the way the mod calls it.

import net.neoforged.bus.api.Event;

/** Fired on the game bus at the start (Pre) and end (Post) of each client tick. */
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {}

    public static class Post extends ClientTickEvent {}
}
