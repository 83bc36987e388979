package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's ClientPlayerNetworkEvent, written for this project from the way the mod calls it.

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the game bus when the client player joins or leaves a world. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Both arguments are dropped; NeoForge's event returns them from getters.
     */
    protected ClientPlayerNetworkEvent(MultiPlayerGameMode gameMode, LocalPlayer player) {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode gameMode, LocalPlayer player) { super(gameMode, player); }
    }
}
