package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's ModelEvent, written for this project from the way the mod calls it.

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event implements IModBusEvent {
    /** Fired on the mod bus to ask for models no block state names. */
    public static class RegisterAdditional extends ModelEvent {
        public void register(ModelResourceLocation model) { Minecraft.getInstance().getModelManager().registerAdditional(model); }
    }
}
