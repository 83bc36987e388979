package net.neoforged.neoforge.client.event;

// Stand-in for NeoForge's RegisterItemDecorationsEvent, written for this project from the way the mod calls it.

import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.IItemDecorator;
import net.neoforged.neoforge.client.ItemDecoratorHandler;

/** Fired on the mod bus to add decorators drawn over items in slots. */
public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    public void register(ItemLike item, IItemDecorator decorator) { ItemDecoratorHandler.register(item.asItem(), decorator); }
}
