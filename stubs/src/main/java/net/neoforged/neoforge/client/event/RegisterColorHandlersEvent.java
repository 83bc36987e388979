package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's RegisterColorHandlersEvent, written for this project from the way the mod calls it.

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Fired on the mod bus to tint block models. */
    public static class Block extends RegisterColorHandlersEvent {
        public BlockColors getBlockColors() { return Minecraft.getInstance().getBlockColors(); }

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) { getBlockColors().register(color, blocks); }
    }
}
