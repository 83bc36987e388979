// Stand-in for NeoForge's ServerAboutToStartEvent, written for this project from the way the mod calls it.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Fired on the game bus before the server loads its data and levels. */
public class ServerAboutToStartEvent extends Event {
    /**
     * The server is dropped; NeoForge's event returns it from getServer.
     */
    public ServerAboutToStartEvent(MinecraftServer server) {
    }
}
