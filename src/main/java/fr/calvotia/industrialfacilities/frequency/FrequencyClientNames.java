package fr.calvotia.industrialfacilities.frequency;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The client's copy of every visible frequency name. {@link FrequencyContent#displayNames}
 * answers from here synchronously.
 */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
final class FrequencyClientNames {
    /**
     * Keyed by the whole record, so the same number with different issuers (or none) gives
     * separate entries.
     */
    private static final Map<FrequencyChip, String> NAMES = new HashMap<>();

    private static boolean synced;

    private FrequencyClientNames() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Until this runs, FrequencyContent keeps its stubs: incoming names are dropped and every
        // lookup is empty.
        event.enqueueWork(() -> {
            FrequencyContent.namesReceiver = FrequencyClientNames::receive;
            FrequencyContent.displayNames = FrequencyClientNames::lookup;
        });
    }

    /**
     * Empty until the server's first list arrives, and for frequencies the player may not
     * see. Once synced, a frequency without a name reads as blank.
     */
    private static Optional<String> lookup(FrequencyChip frequency) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Empty rather than "" lets displayName fall back to the card's saved name while unsynced.
        if (!synced || player == null || !frequency.permits(player.getUUID())) return Optional.empty();
        return Optional.of(NAMES.getOrDefault(frequency, ""));
    }

    /** A reset packet starts the copy over; an empty name removes its entry. */
    private static void receive(FrequencyContent.Names packet) {
        // Only a reset marks the copy as synced. Slices without a reset merge into whatever is
        // already held.
        if (packet.reset()) {
            NAMES.clear();
            synced = true;
        }
        for (FrequencyNames.Entry entry : packet.entries()) {
            if (entry.name().isEmpty()) NAMES.remove(entry.frequency());
            else NAMES.put(entry.frequency(), entry.name());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing stops one server's names from showing after joining another.
        synced = false;
        NAMES.clear();
    }
}
