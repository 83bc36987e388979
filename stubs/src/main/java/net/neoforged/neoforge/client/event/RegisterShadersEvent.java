package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's RegisterShadersEvent, written for this project from the way the mod calls it.

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus to load shaders; each registered shader is handed to its callback at once. */
public class RegisterShadersEvent extends Event implements IModBusEvent {
    public ResourceManager getResourceProvider() { return Minecraft.getInstance().getResourceManager(); }

    /**
     * NeoForge stores the pair and calls onLoaded only after the event ends.
     */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { onLoaded.accept(shader); }
}
