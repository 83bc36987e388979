/*
 * Client-side key binding, G by default, registered during the key-mapping event. On each client
 * tick it takes one pending press. If a player exists, no screen is open and the crosshair is on a
 * block, it sends an OpenSlots packet with that block's position. The server then decides whether
 * anything opens.
 */
package fr.calvotia.industrialfacilities.frequency;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

/** Touche client qui ouvre les emplacements de fréquence du bloc visé. */
@EventBusSubscriber(modid = "industrial_facilities", value = Dist.CLIENT)
public final class FrequencyKeys {
    private static final KeyMapping OPEN = new KeyMapping(
        "key.industrial_facilities.open_frequency_slots",
        KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        InputConstants.KEY_G, "key.categories.gameplay"
    );

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The press is consumed before the checks, so a press made while aiming at nothing is
        // dropped rather than kept for a later tick.
        if (!OPEN.consumeClick()) return;
        Minecraft game = Minecraft.getInstance();
        if (game.player == null || game.screen != null
            || !(game.hitResult instanceof BlockHitResult hit)
            || hit.getType() != HitResult.Type.BLOCK) return;
        PacketDistributor.sendToServer(
            new FrequencyContent.OpenSlots(hit.getBlockPos())
        );
    }

    private FrequencyKeys() {}
}
