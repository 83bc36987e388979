package net.neoforged.neoforge.client;

// Stand-in for NeoForge's ItemDecoratorHandler, written for this project from the way the mod calls it.

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The item decorators registered per item (RegisterItemDecorationsEvent), run when a slot's item is decorated. */
public final class ItemDecoratorHandler {
    private static final Map<Item, List<IItemDecorator>> DECORATORS = new HashMap<>();

    public static void register(Item item, IItemDecorator decorator) {
        DECORATORS.computeIfAbsent(item, i -> new ArrayList<>()).add(decorator);
    }

    public static void render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        // Each decorator's result is ignored; NeoForge resets the render state after one that
        // returns true.
        for (IItemDecorator decorator : DECORATORS.getOrDefault(stack.getItem(), List.of())) decorator.render(graphics, font, stack, x, y);
    }
}
