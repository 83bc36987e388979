/*
 * Creates and registers the block entity types for the security camera and the signal emitter when
 * block entity types are registered, storing them in static fields.
 */
package fr.calvotia.industrialfacilities.security;

import fr.calvotia.industrialfacilities.init.IndustrialFacilitiesModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the block entity types of the security camera and the signal emitter.
 */
@EventBusSubscriber(modid = "industrial_facilities")
public final class SecurityContent {

    /**
     * Null until register has run.
     */
    public static BlockEntityType<SecurityCameraEntity> CAMERA_TYPE;
    public static BlockEntityType<SignalEmitterEntity> EMITTER_TYPE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The types are built inside the callback, so the block suppliers are read only once
        // blocks exist. Passing null to build supplies no data-fixer type.
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            CAMERA_TYPE = BlockEntityType.Builder.of(SecurityCameraEntity::new,
                    IndustrialFacilitiesModBlocks.SECURITY_CAMERA.get()).build(null);
            helper.register(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "security_camera"), CAMERA_TYPE);

            EMITTER_TYPE = BlockEntityType.Builder.of(SignalEmitterEntity::new,
                    IndustrialFacilitiesModBlocks.SIGNAL_EMITTER.get()).build(null);
            helper.register(ResourceLocation.fromNamespaceAndPath("industrial_facilities", "signal_emitter"), EMITTER_TYPE);
        });
    }

    private SecurityContent() {
    }
}
