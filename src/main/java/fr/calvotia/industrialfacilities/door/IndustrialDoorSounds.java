/*
 * Builds namespaced sound ids from a door style, a classic or multiblock variant and an open or
 * close direction. It looks these up in the sound registry and, when that registry is built,
 * registers any that are not already present.
 */
package fr.calvotia.industrialfacilities.door;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "industrial_facilities")
public final class IndustrialDoorSounds {
    public static ResourceLocation id(IndustrialDoorStyle style, boolean classic, boolean opening) {
        // Example: LIGHT, classic, opening gives industrial_door_classic_light_open.
        return ResourceLocation.fromNamespaceAndPath("industrial_facilities",
                "industrial_door_" + (classic ? "classic_" : "multiblock_") + style.configName()
                        + (opening ? "_open" : "_close"));
    }

    public static SoundEvent event(IndustrialDoorStyle style, boolean classic, boolean opening) {
        return BuiltInRegistries.SOUND_EVENT.get(id(style, classic, opening));
    }

    /**
     * Lowest priority runs this after other handlers of the event, so ids they already registered
     * are skipped by containsKey instead of being registered twice.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            for (IndustrialDoorStyle style : IndustrialDoorStyle.values()) {
                for (boolean classic : new boolean[]{false, true}) {
                    // Styles without a classic variant get only multiblock sounds, so the 12
                    // styles yield 24 multiblock ids and 18 classic ids.
                    if (classic && !style.hasClassic()) {
                        continue;
                    }
                    for (boolean opening : new boolean[]{false, true}) {
                        var id = id(style, classic, opening);
                        if (!BuiltInRegistries.SOUND_EVENT.containsKey(id)) {
                            helper.register(id, SoundEvent.createVariableRangeEvent(id));
                        }
                    }
                }
            }
        });
    }

    private IndustrialDoorSounds() {
    }
}
