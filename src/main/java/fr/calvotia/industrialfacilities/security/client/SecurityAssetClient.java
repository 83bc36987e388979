/*
 * Once client setup work runs, registers an encoded_frequency model property on the terminal link
 * card. The property is 1.0 when FrequencyChip.read returns non-null for the stack and 0.0
 * otherwise, which lets the item model pick between two looks.
 */
package fr.calvotia.industrialfacilities.security.client;

import fr.calvotia.industrialfacilities.frequency.FrequencyChip;
import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Registers the encoded-frequency model property of the terminal link card. */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class SecurityAssetClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration is queued through enqueueWork, not run directly in the event handler.
        event.enqueueWork(() -> ItemProperties.register(
                IndustrialFacilitiesModItems.TERMINAL_LINK_CARD.get(),
                ResourceLocation.fromNamespaceAndPath("industrial_facilities", "encoded_frequency"),
                (stack, level, entity, seed) -> FrequencyChip.read(stack) != null ? 1.0f : 0.0f));
    }

    private SecurityAssetClient() {}
}
