package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's RegisterClientReloadListenersEvent, written for this project from the way the mod calls it.

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus to add listeners run whenever the client resources load. */
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    public void registerReloadListener(PreparableReloadListener listener) { Minecraft.getInstance().addReloadListener(listener); }
}
