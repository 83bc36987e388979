// Stand-in for NeoForge's ServerTickEvent, written for this project from the way the mod calls it.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Fired on the game bus around every server tick. */
public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;

    /**
     * There is no hasTime here; NeoForge's tick events also report whether the tick has time to
     * spare.
     */
    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Before the levels tick. */
    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {
            super(server);
        }
    }

    /** After the levels ticked. */
    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
