package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's RegisterKeyMappingsEvent, written for this project from the way the mod calls it.

import net.minecraft.client.Minecraft;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus to add key mappings to the options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public void register(KeyMapping mapping) { Minecraft.getInstance().options.addKeyMapping(mapping); }
}
