// Stand-in for NeoForge's creative tab building, written for this project from the way the mod calls it.
package net.neoforged.fml.loading;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Builds every registered creative tab: the tab's own display generator first, then
 * {@link BuildCreativeModeTabContentsEvent} on the mod bus; the result goes back into the tab.
 */
final class CreativeTabs {
    static void build(IEventBus modBus) {
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id);
            // Carries no feature flags here; Minecraft's display parameters also hold the enabled
            // feature set.
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, RegistryAccess.BUILTIN));
            var event = modBus.post(new BuildCreativeModeTabContentsEvent(tab, ResourceKey.create(Registries.CREATIVE_MODE_TAB, id),
                    tab.getDisplayItems(), tab.getSearchTabDisplayItems()));
            replace(tab.getDisplayItems(), event.getParentEntries());
            replace(tab.getSearchTabDisplayItems(), event.getSearchEntries());
        }
    }

    private static void replace(Collection<ItemStack> target, Collection<ItemStack> entries) {
        var copy = List.copyOf(entries);
        target.clear();
        target.addAll(copy);
    }
}
